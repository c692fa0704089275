/*
 * Prefetches web resources for the app with slug ralrirel-doctor in an environment config
 * response, and does nothing when the response, its app list or that app is absent.
 */
package app.ralrirel

import android.content.Context
import app.bridge.WebResourcePrefetcher
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class PrefetchResourcesAction(
    val response: ConfigureRalrirelEnvironmentResponse?,
    val context: Context,
) {

    suspend operator fun invoke() {
        val apps = response?.apps ?: return
        val ralrirelDoctor = apps.firstOrNull { it.slug == "ralrirel-doctor" } ?: return
        WebResourcePrefetcher.prefetch(context, ralrirelDoctor.url)
        println("Ralrirel.prefetchResources.done")
    }
}
