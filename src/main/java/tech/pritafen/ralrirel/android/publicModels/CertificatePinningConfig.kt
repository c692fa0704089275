/*
 * Certificate pinning settings, with one entry per pinned domain.
 */
package tech.pritafen.ralrirel.android.publicModels

data class CertificatePinningConfig(
    val urls: List<CertificatePinningDomain>
)
