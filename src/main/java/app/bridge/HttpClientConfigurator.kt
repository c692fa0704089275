package app.bridge

import io.ktor.client.HttpClientConfig
import okhttp3.OkHttpClient

class HttpClientConfigurator(private val clientBuilder: OkHttpClient.Builder) :
    (HttpClientConfig<*>) -> Unit {

    override fun invoke(config: HttpClientConfig<*>) {
        config.engine(OkHttpEngineSetup(clientBuilder))
    }
}
