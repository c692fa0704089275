/*
 * A function object given to a Ktor client config, which sets the OkHttp engine block to an
 * OkHttpEngineConfigurer holding the supplied builder.
 */
package app.bridge

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.OkHttpClient

class HttpClientConfigurator(private val clientBuilder: OkHttpClient.Builder) :
    (HttpClientConfig<OkHttpConfig>) -> Unit {

    override fun invoke(config: HttpClientConfig<OkHttpConfig>) {
        config.engine(OkHttpEngineConfigurer(clientBuilder))
    }
}
