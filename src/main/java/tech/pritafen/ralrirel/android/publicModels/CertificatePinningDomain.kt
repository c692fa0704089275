/*
 * A domain and the public key hashes accepted for it.
 */
package tech.pritafen.ralrirel.android.publicModels

data class CertificatePinningDomain(
    val domain: String,
    val publicKeyHashes: List<String>
)
