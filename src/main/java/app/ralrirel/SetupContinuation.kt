/*
 * Resumes setup by wrapping the stored context in a new InternalRunInput and passing it to
 * runRalrirelApp; context must be set first, since invokeSuspend dereferences it with !!.
 */
package app.ralrirel

import android.content.Context
import tech.pritafen.ralrirel.android.models.InternalRunInput

class SetupContinuation(
    val manager: RalrirelSuperApp
) {
    var first: RalrirelSuperApp? = null
    var second: RalrirelSuperApp? = null
    var context: Context? = null
    var result: Any? = null
    var flags: Int = 0

    suspend fun invokeSuspend(value: Any?): Any? {
        result = value
        flags = flags or Int.MIN_VALUE
        // Re-enters the suspended call with the stored result
        return manager.runRalrirelApp(InternalRunInput(context!!))
    }
}
