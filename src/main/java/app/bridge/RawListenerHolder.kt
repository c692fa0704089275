package app.bridge

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

/** The function kept for a raw method: it hands the call's params to [listener]. */
class RawListenerHolder(private val listener: ((Any?) -> Any?)?) : suspend (SharedMethodParams) -> Any? {
    /**
     * With no listener, every call answers null.
     */
    override suspend fun invoke(params: SharedMethodParams): Any? = listener?.invoke(params)
}
