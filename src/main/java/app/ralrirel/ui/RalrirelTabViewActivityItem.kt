/*
 * One tab: its app frame plus an optional machine; a null machine makes TabLaunchAction do
 * nothing.
 */
package app.ralrirel.ui

import tech.pritafen.ralrirel.android.RalrirelMachine

data class RalrirelTabViewActivityItem(
    val ralrirelMachine: RalrirelMachine?,
    val ralrirelAppFrame: RalrirelAppFrame
)
