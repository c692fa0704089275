/*
 * Caches string values by key, both in memory and as timestamped JSON in preferences storage.
 * getItem fetches synchronously only when neither layer has the key. Otherwise it returns the
 * stored value, loading it from disk into memory if needed. It also launches a background refresh
 * when the value is older than maxAge, or on the key's first read while refreshEnabled is true.
 * fetchAndStore updates both layers, and only for non-null results.
 */
package app.bridge

import android.util.Log
import androidx.datastore.preferences.core.edit
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.utils.JsonUtils

class CacheService(internal val storage: PreferencesStorage) {

    internal var refreshEnabled = true
    /**
     * Keys that have already had their first-read refresh scheduled, or were just fetched
     * synchronously.
     */
    private val refreshing = HashSet<String>()
    internal val entries = ConcurrentHashMap<String, CacheEntry>()

    companion object {
        var instance: CacheService? = null
    }

    /**
     * A null fetch result changes neither layer and is returned as null; exceptions thrown by
     * fetch reach the caller.
     */
    suspend fun fetchAndStore(key: String, fetch: suspend () -> String?): String? {
        val result = fetch()
        if (result != null) {
            val entry = CacheEntry(result, System.currentTimeMillis())

            entries[key] = entry
            val json = JsonUtils.baseGson.toJson(entry)
            storage.set(key, json)
        }
        return result
    }

    suspend fun getItem(key: String, maxAge: Duration, fetch: (suspend () -> String?)?): String? {
        Log.d("CacheService", "cacheService.getItem.start $key")
        var resultEntry = entries[key]

        // The synchronous path runs only when memory and disk both lack the key.
        if (resultEntry == null && storage.readValue(key) == null && fetch != null) {
            Log.d("CacheService", "cacheService($key): no cache found. Fetching sync...")

            val resultFromRefresh = fetchAndStore(key, fetch)

            Log.d("CacheService", "cacheService($key): refresh sync SUCCESS.")
            // Marking the key stops the next read from scheduling a first-read refresh right after
            // this fresh fetch.
            refreshing.add(key)
            return resultFromRefresh
        }

        val cacheValueCurrent = storage.readValue(key)

        if (resultEntry == null && cacheValueCurrent != null) {
            Log.d("CacheService","recovering key from disk $key")
            resultEntry = JsonUtils.baseGson.fromJson(cacheValueCurrent, CacheEntry::class.java)
            entries[key] = resultEntry
        }

        // A missing entry counts as timestamp 0, so it is always expired. Example: with maxAge of
        // 5 minutes, an entry stored 6 minutes ago is expired.
        val lastTimestamp = resultEntry?.timestamp ?: 0L
        val expired = (System.currentTimeMillis() - lastTimestamp).milliseconds > maxAge
        // Each key is refreshed once in the background on its first read
        val expireOnInit = this.refreshEnabled && refreshing.add(key)

        // The refresh is not awaited, so this call returns the current value. Failures are only
        // logged, leaving the old entry in place.
        if ((expired || expireOnInit) && fetch != null) {
           CoroutineScope(Dispatchers.IO).launch {
                Log.d("CacheService","$key: expired($expired) expireOnInit($expireOnInit) refreshing async key = ($key) ...")
                try{
                    fetchAndStore(key, fetch)
                    Log.d("CacheService", "$key: refreshing async completed.")
                }catch (e: Exception){
                    Log.e("CacheService", "executeRefresh.async.error", e)
                    e.printStackTrace()
                }
            }
        }

        Log.d("CacheService","returning from cache $key")
        // Returns null when nothing is cached and no fetch function was given.
        return resultEntry?.value
    }
}
