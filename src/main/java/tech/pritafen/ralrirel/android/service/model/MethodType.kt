/*
 * Two kinds of registered method, stored in MethodOnMemory.type.
 */
package tech.pritafen.ralrirel.android.service.model

enum class MethodType {
    NATIVE,
    RAW
}
