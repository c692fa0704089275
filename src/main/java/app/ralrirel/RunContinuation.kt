/*
 * Carries state for calling resolveRunInput again: invokeSuspend records the value, ORs
 * Int.MIN_VALUE into flags while keeping its other bits, and needs input set beforehand.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.models.InternalRunInput

class RunContinuation(
    val manager: RalrirelSuperApp
) {
    var service: RalrirelSuperApp? = null
    var input: InternalRunInput? = null
    var result: Any? = null
    var flags: Int = 0

    suspend fun invokeSuspend(value: Any?): Any? {
        result = value
        flags = flags or Int.MIN_VALUE
        // Re-enters the suspended call with the stored result
        return manager.resolveRunInput(input!!)
    }
}
