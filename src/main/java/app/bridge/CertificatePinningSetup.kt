/*
 * Builds an OkHttp certificate pinner from the given config and replaces the app HTTP service with
 * one built on a client that uses it. The config is also kept in the config field.
 */
package app.bridge

import app.ralrirel.RalrirelSuperApp
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.service.HttpService

class CertificatePinningSetup{

    var config: CertificatePinningConfig? = null

    fun configure(superApp: RalrirelSuperApp, certificatePinningConfig: CertificatePinningConfig){
        config = certificatePinningConfig


        val certificatePinner = CertificatePinner.Builder()
        // A domain with several hashes gets one pin per hash, and OkHttp accepts a connection when
        // any pinned hash for that host matches the certificate chain.
        certificatePinningConfig.urls.forEach { domain -> domain.publicKeyHashes.forEach {publicKeyHash->
            certificatePinner.add(domain.domain, publicKeyHash)
        } }

        val okHttpClientBuilder = OkHttpClient.Builder()
        okHttpClientBuilder.certificatePinner(certificatePinner.build())

        superApp.superAppService.ralrirelAppHttpService.httpService = HttpService(okHttpClientBuilder)
    }
}
