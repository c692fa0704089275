/*
 * Exercises how RalrirelMachine obtains environment configs: caching and refresh in the config
 * client, configs from an alternative infrastructure with signature checks and a time limit,
 * one-time resource prefetch, and certificate pinning of the mini-app HTTP client. fetches counts
 * requests on the stub platform's MockWebServer. RecordingShadowWebView's shared list records
 * WebView loads. configure builds a new machine per call. Some state lives outside machines, such
 * as RalrirelSuperApp.resourcesPrefetched and the shadow's list, so the prefetch test resets both
 * itself.
 */
package tech.pritafen.ralrirel.android

import android.webkit.WebView
import app.bridge.CacheEntry
import app.bridge.CacheService
import app.ralrirel.RalrirelSuperApp
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.CertificatePinner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.RalrirelPlatformStub
import tech.pritafen.ralrirel.android.publicModels.AlternativeInfrastructure
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningDomain
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.utils.JsonUtils

/** Records the URLs that WebViews load, the off-screen one included. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * Shared by every shadow instance, so loads from WebViews the test never holds are also seen;
     * only the prefetch test clears it.
     */
    companion object { val loaded = mutableListOf<String>() }

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        super.loadUrl(url)
    }
}

@RunWith(RobolectricTestRunner::class)
class EnvironmentConfigTest : RalrirelTestBase() {
    /** Requests to [path] since the last call, waiting up to 5 s for [expected]. */
    private fun fetches(path: String, expected: Int): Int {
        var count = 0
        // Polls in 100 ms steps until 5 s from now.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val request = RalrirelPlatformStub.server.takeRequest(100, TimeUnit.MILLISECONDS)
            // Requests for other paths are consumed and ignored. The loop returns only on a quiet
            // 100 ms poll, once expected is reached or the deadline has passed, so a burst of
            // matching requests is fully counted; with expected 0 it just drains the queue and
            // returns what it saw.
            if (request?.path == path) count++
            if (request == null && (count >= expected || System.currentTimeMillis() > deadline)) return count
        }
    }

    /**
     * A new machine per call, returned after configure has finished.
     */
    private fun configure(input: ConfigureInput) = runBlocking { RalrirelMachine().apply { configure(input) } }

    /**
     * Points the alternative infrastructure at a file on the stub platform; an empty configs
     * object here means the alternative config was refused.
     */
    private fun alternativeConfigs(envKey: String, file: String) = runBlocking {
        val alternative = AlternativeInfrastructure("${RalrirelPlatformStub.BASE_URL}/alt/$file")
        configure(ConfigureInput(app, "1.0.0", envKey, alternativeInfrastructure = alternative)).getRemoteConfigs()!!
    }

    @Test
    fun environmentConfigIsCachedRefreshedAndForceRefreshed() {
        val superApp = configuredMachine("cache-env").superApp
        val api = superApp.playerService.configClient
        val path = "/config/cache-env/${app.packageName}.json"
        fun read(env: String = "cache-env") = runBlocking { api.getEnvironmentConfig(env, app.packageName)?.environment }
        fun fetched(count: Int) = assertEquals(count, fetches(path, count))
        // Drains the requests made while configuring, so later counts start at zero.
        fetches(path, 0)
        // The first read goes to the network once, and the second is answered with no request.
        assertEquals("cached", read()).also { fetched(1) }
        assertEquals("cached", read()).also { fetched(0) }
        // A new CacheService on the same storage is installed on the super app; its two reads
        // together cause exactly one fetch.
        val cache = CacheService(CacheService.instance!!.storage).also { superApp.cacheStorage = it }
        assertEquals(listOf("cached", "cached"), listOf(read(), read())).also { fetched(1) }
        // An entry with timestamp 0 is returned as is, old, and still triggers one fetch.
        val old = CacheEntry("""{"environment":"old"}""", 0)
        cache.entries["envConf-cache-env"] = old
        assertEquals("old", read()).also { fetched(1) }

        // With refresh off and a current entry both in memory and in storage,
        // forceRefreshEnvironmentConfig still returns the platform's value.
        cache.refreshEnabled = false
        cache.entries["envConf-demo-env"] = old.copy(timestamp = System.currentTimeMillis())
        runBlocking { cache.storage.set("envConf-demo-env", JsonUtils.baseGson.toJson(old)) }
        assertEquals("stub", runBlocking { api.forceRefreshEnvironmentConfig("demo-env", app.packageName)!!.environment })
        // The forced value replaces both copies: the same service and a new CacheService on the
        // same storage both read stub.
        assertEquals("stub", read("demo-env"))
        superApp.cacheStorage = CacheService(cache.storage).apply { refreshEnabled = false }
        assertEquals("stub", read("demo-env"))
        // An unknown environment answers null.
        assertNull(read("no-such-env"))
    }

    @Test
    fun alternativeInfrastructureConfigIsUsedWhenSigned() {
        assertEquals("alternative", alternativeConfigs("alt-signed", "config.json").getString("source"))
    }

    @Test
    fun alternativeInfrastructureRejectsABadOrMissingSignature() {
        // A hash that does not match, or no hash at all, leaves the remote configs empty.
        assertEquals(0, alternativeConfigs("alt-bad", "bad.json").length())
        assertEquals(0, alternativeConfigs("alt-unsigned", "unsigned.json").length())
    }

    @Test
    fun theConfigFetchGivesUpAfterMaxConfigureTimeout() {
        fun file(name: String) = javaClass.getResource("/platform/alt/$name")!!.readText()
        val slow = MockWebServer().apply {
            // The config body is held back 2 s against a 500 ms maxConfigureTimeout, so configure
            // gives up and the remote configs come back empty; the second queued response is the
            // hash file.
            enqueue(MockResponse().setBody(file("config.json")).setBodyDelay(2, TimeUnit.SECONDS))
            enqueue(MockResponse().setBody(file("config.json.hash")))
        }
        val alternative = AlternativeInfrastructure(slow.url("/config.json").toString())
        val input = ConfigureInput(app, "1.0.0", "alt-slow", alternativeInfrastructure = alternative, maxConfigureTimeout = 500)
        assertEquals(0, runBlocking { configure(input).getRemoteConfigs()!! }.length())
        slow.shutdown()
    }

    @Test
    @Config(shadows = [RecordingShadowWebView::class])
    fun prefetchWarmsTheDoctorAppOncePerProcess() {
        RecordingShadowWebView.loaded.clear()
        // configure with prefetchResources loads the doctor app once, and the explicit call right
        // after adds no load. Resetting RalrirelSuperApp.resourcesPrefetched lets the next call
        // load it again, so exactly two loads are expected.
        val machine = configure(ConfigureInput(app, "1.0.0", "demo-env", prefetchResources = true))
        idle()
        runBlocking { machine.prefetchResources(app) }
        idle()
        RalrirelSuperApp.resourcesPrefetched = false
        runBlocking { machine.prefetchResources(app) }
        idle()
        val doctor = "http://localhost:8765/apps/ralrirel-doctor/index.html"
        assertEquals(listOf(doctor, doctor), RecordingShadowWebView.loaded)
    }

    @Test
    fun certificatePinningReplacesTheMiniAppHttpClientAlsoInAReplica() {
        // The expected pins are built by OkHttp's own CertificatePinner, so the comparison does
        // not depend on how the SDK formats them.
        val domain = CertificatePinningDomain("api.example.com", listOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
        val config = CertificatePinningConfig(listOf(domain))
        val expected = CertificatePinner.Builder().add(domain.domain, domain.publicKeyHashes[0]).build().pins
        val machine = configure(ConfigureInput(app, "1.0.0", "demo-env", certificatePinningConfig = config))
        val pinnedByHost = RalrirelMachine().apply { enableCertificatePinning(config) }
        // The pinner must reach the preconfigured OkHttp client in three cases: a configured
        // machine, its replica, and a machine that only had enableCertificatePinning called and
        // was never configured.
        for (m in listOf(machine, runBlocking { machine.createReplica() }, pinnedByHost)) {
            val engine = m.superApp.superAppService.ralrirelAppHttpService.httpService.httpClient.engine
            assertEquals(expected, (engine.config as OkHttpConfig).preconfigured!!.certificatePinner.pins)
        }
    }
}
