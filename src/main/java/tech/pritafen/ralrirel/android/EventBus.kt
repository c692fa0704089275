/*
 * Sends data to the current app through the callback given at construction, with every channel
 * prefixed by "user-".
 */
package tech.pritafen.ralrirel.android

/** @suppress */
class EventBus internal constructor(private val notifyCurrentRalrirelApp: (channel: String, data: Any?) -> Unit) {
    val DEFAULT_PUBLIC_CHANNEL = "user-"

    /** @suppress */
    fun publish(channel: String, data: Any?) {
        // For example, publish("cart", x) notifies channel "user-cart".
        val channelWithPrefix = DEFAULT_PUBLIC_CHANNEL + channel
        notifyCurrentRalrirelApp(channelWithPrefix, data)
    }
}
