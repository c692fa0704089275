package tech.pritafen.ralrirel.android

/** The mini-app currently shown by a machine: its event bus and its back navigation. */
class RalrirelApp internal constructor(
    notifyCurrentRalrirelApp: (channel: String, data: Any?) -> Unit,
    private val navigateBackRef: () -> Unit
) {
    /**
     * Events go through notifyCurrentRalrirelApp, to the mini-app that is current when they are
     * sent.
     */
    val eventBus = EventBus(notifyCurrentRalrirelApp)

    fun navigateBack() {
        navigateBackRef()
    }
}
