package app.ralrirel

import android.content.Context

class InitContinuation(
    val manager: RalrirelSuperApp
) {
    var context: Context? = null
    var result: Any? = null
    var flags: Int = 0

    /**
     * context must be assigned first, or context!! throws.
     */
    suspend fun invokeSuspend(value: Any?): Any? {
        result = value
        // Sets only the sign bit and keeps the other bits.
        flags = flags or Int.MIN_VALUE
        // Re-enters the suspended call with the stored result
        return manager.prefetchResources(context!!, false)
    }
}
