/*
 * An enum with one constant, doNotAnswer.
 */
package tech.pritafen.ralrirel.android.service.model

enum class SpecialReturnTypes {
    doNotAnswer
}
