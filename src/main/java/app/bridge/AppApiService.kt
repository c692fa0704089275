/*
 * Loads a Ralrirel environment's configuration over HTTP and parses it into
 * ConfigureRalrirelEnvironmentResponse. getEnvironmentConfig reads through the shared cacheStorage
 * with a five-minute TTL and uses fetchConfig as the loader. forceRefreshEnvironmentConfig always
 * fetches and writes the raw text to both the in-memory entries and DataStore, under the key from
 * cacheKeyFor. When superAppContext names an alternative endpoint, fetchConfig accepts its content
 * only after isValidAlternativeEndpoint confirms the signature. Both readers log failures and
 * return null instead of throwing.
 */
package app.bridge

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.ralrirel.RalrirelSuperApp
import crypto.SignatureVerifier
import kotlin.time.Duration.Companion.minutes
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpConfig
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO
import tech.pritafen.ralrirel.android.utils.JsonUtils

class AppApiService(
    private val superApp: RalrirelSuperApp
) {
    private val httpService = HttpService()

    /**
     * Builds the shared cache key: "prod" gives "envConf-prod", and a null key gives
     * "envConf-null".
     */
    fun cacheKeyFor(environmentKey: String?): String {
        return "envConf-" +
                environmentKey
    }

    /**
     * Fills the environment's shareApi URL template with the key and returns the raw response
     * unparsed.
     */
    suspend fun fetchShareApi(environmentKey: String): HttpResponseDTO {
        val ralrirelEnvironment = superApp.environmentConfig.currentEnvironment()
        val shareUrl = ralrirelEnvironment.shareApi.format(environmentKey)
        return httpService.callHttpMethod(HttpMethod.GET, HttpCallParams(shareUrl))
    }

    suspend fun fetchConfig(
        environmentKey: String,
        packageName: String?
    ): String? {

        val ralrirelEnvironment = superApp.environmentConfig.currentEnvironment()

        val maxConfigureTimeout = superApp.superAppContext?.maxConfigureTimeout
        val alternativeInfrastructureConfigEndpoint =
            superApp.superAppContext?.alternativeInfrastructure?.configEndpoint
        // An alternative endpoint replaces the templated URL entirely, so environmentKey and
        // packageName go unused on that path.
        val endpoint: String = if (alternativeInfrastructureConfigEndpoint != null) {
            alternativeInfrastructureConfigEndpoint
        } else {
            ralrirelEnvironment.configApi.format(
                environmentKey,
                packageName
            )
        }

        // maxConfigureTimeout is null when superAppContext is absent, and that null is passed on
        // to HttpConfig.
        val result: HttpResponseDTO = httpService.callHttpMethod(HttpMethod.GET, HttpCallParams(endpoint, config = HttpConfig(timeout = maxConfigureTimeout)))

        // Alternative content is returned only after its signature checks out. Missing data is
        // checked as an empty string, and a failed check throws, which both callers turn into a
        // null result.
        if (alternativeInfrastructureConfigEndpoint != null) {
            val isValid = isValidAlternativeEndpoint(alternativeInfrastructureConfigEndpoint, result.data ?: "")
            if (isValid == false) {
                throw Exception("alternativeInfrastructureBadSignedContent")
            }
        }

        return result.data
    }

    suspend fun getEnvironmentConfig(environmentKey: String, packageName: String?): ConfigureRalrirelEnvironmentResponse? {
        try {
            // Without a cache storage nothing is fetched and the result is null.
            val cacheStorage = this.superApp.cacheStorage ?: return null
            val result = cacheStorage.getItem(
                cacheKeyFor(environmentKey),
                CACHE_REFRESH_TTL
            ) {
                return@getItem fetchConfig(environmentKey, packageName)
            }
            return JsonUtils.baseGson.fromJson<ConfigureRalrirelEnvironmentResponse>(
                result,
                ConfigureRalrirelEnvironmentResponse::class.java
            )
        } catch (e: Exception) {
            Log.e("RalrirelAppApiService", "getEnvironmentConfig.error", e)
            return null
        }
    }

    suspend fun forceRefreshEnvironmentConfig(
        environmentKey: String,
        packageName: String?
    ): ConfigureRalrirelEnvironmentResponse? {
        Log.i("CacheService", "forceRefreshEnvironmentConfigFromServer")
        try {
            // Null server content skips the cache write and returns null.
            val serverResult = fetchConfig(environmentKey, packageName) ?: return null
            val cacheStorage = this.superApp.cacheStorage
            if (cacheStorage != null) {
                val key = cacheKeyFor(environmentKey)
                // Timestamped now, so the entry's age starts over.
                val entry = CacheEntry(
                    serverResult,
                    System.currentTimeMillis()
                )

                // Updates the in-memory map, then persists the same entry as JSON, keeping both
                // copies under the key that getEnvironmentConfig passes to getItem.
                cacheStorage.entries[key] = entry
                val json: String = JsonUtils.baseGson.toJson(entry)
                val prefKey = stringPreferencesKey(
                    key
                )

                cacheStorage.storage.dataStore.edit { preferences ->
                    preferences[prefKey] = json
                }
            }
            val parsedResult =
                JsonUtils.baseGson.fromJson<ConfigureRalrirelEnvironmentResponse>(
                    serverResult,
                    ConfigureRalrirelEnvironmentResponse::class.java
                )
            return parsedResult
        } catch (e: Exception) {
            Log.e("CacheService", "forceRefreshEnvironmentConfigFromServer.error", e)
            return null
        }
    }

    /**
     * Verifies the content against the signature published at "<endpoint>.hash".
     */
    suspend fun isValidAlternativeEndpoint(
        endpoint: String?,
        content: String,
    ): Boolean {
        if (endpoint == null) return false

        try {
            // The signature sits beside the content, so an endpoint "conf" is checked against
            // "conf.hash".
            val endpointHash = endpoint + ".hash"
            val hashResult = httpService.callHttpMethod(HttpMethod.GET, HttpCallParams(endpointHash))
            val ralrirelPubKey = this.superApp.environmentConfig.currentEnvironment().ralrirelPubKey

            // A missing signature is checked as an empty string, and any exception from the fetch
            // or the check yields false.
            return SignatureVerifier.verifySignature(
                content,
                hashResult.data ?: "",
                ralrirelPubKey
            )

        } catch (e: Exception) {
            println("isValidAlternativeEndpointContent.error (${e})")
            return false
        }
    }

    companion object {
        /**
         * Time-to-live handed to getItem for cached environment configurations.
         */
        private val CACHE_REFRESH_TTL: kotlin.time.Duration = 5.minutes
    }
}
