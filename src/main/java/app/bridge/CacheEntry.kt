/*
 * Pairs a cached string value with the timestamp recorded for it.
 */
package app.bridge

data class CacheEntry(
    val value: String,
    val timestamp: Long
)
