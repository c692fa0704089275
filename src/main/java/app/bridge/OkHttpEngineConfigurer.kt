package app.bridge

import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.OkHttpClient

/**
 * A Ktor OkHttp engine config block that sets the engine's pre-configured client
 * to one built from [clientBuilder].
 */
class OkHttpEngineConfigurer(private val clientBuilder: OkHttpClient.Builder) : (OkHttpConfig) -> Unit {
    override fun invoke(config: OkHttpConfig) {
        // Each call builds a fresh client from the shared builder, so builder changes made later
        // apply only to later calls.
        config.preconfigured = clientBuilder.build()
    }
}
