/*
 * Runs demo by slug against the stub platform and checks the URL that the player's WebView loaded.
 */
package tech.pritafen.ralrirel.android

import android.net.Uri
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.RunInput

@RunWith(RobolectricTestRunner::class)
class RunSmokeTest : RalrirelTestBase() {
    @Test
    fun configureAndRunBySlugLoadsTheMiniAppUrlOfTheEnvironmentConfig() {
        val machine = configuredMachine()
        val activity = runInPlayer(machine, RunInput(app, slug = "demo"))

        val url = Uri.parse(shadowOf(loaderFragment(activity).webView).lastLoadedUrl)
        // Without its query, the URL is the page path from the environment config; the query adds
        // api_level and hl, which is the default locale's language tag.
        assertEquals("http://localhost:8765/apps/demo/index.html", url.buildUpon().clearQuery().build().toString())
        assertEquals("17", url.getQueryParameter("api_level"))
        assertEquals(Locale.getDefault().toLanguageTag(), url.getQueryParameter("hl"))
    }
}
