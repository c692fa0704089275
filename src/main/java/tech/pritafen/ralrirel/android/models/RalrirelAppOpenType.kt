/*
 * How a mini-app was opened: by a run or as a workspace.
 */
package tech.pritafen.ralrirel.android.models

enum class RalrirelAppOpenType {
    RUN,
    WORKSPACE
}
