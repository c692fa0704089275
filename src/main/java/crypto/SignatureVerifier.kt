package crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {

    @JvmStatic
    fun verifySignature(
        text: String,
        signature: String,
        publicKey: String,
    ): Boolean {
        // signature is base64-encoded
        val signatureDecoded = Base64.decode(
            signature.toByteArray(Charsets.UTF_8),
            Base64.DEFAULT
        )

        // decode the public key to bytes
        val keyContent = publicKey
            .replace("-----BEGIN.*".toRegex(), "")
            .replace("-----END.*".toRegex(), "")
        // ".*" stops at a line break, so only the BEGIN and END marker lines are removed.
        val keyBytes = Base64.decode(keyContent, Base64.DEFAULT)

        // load the public key to be used in verification
        val keySpec = X509EncodedKeySpec(keyBytes)
        // The key must be an X.509-encoded EC key, or generatePublic throws
        // InvalidKeySpecException.
        val keyFactory = KeyFactory.getInstance("EC")
        val publicKeyLoaded = keyFactory.generatePublic(keySpec)

        // prepare the signature verification instance
        val signatureVerifier = Signature.getInstance("SHA256withECDSA")
        signatureVerifier.initVerify(publicKeyLoaded)
        // Uses the default charset, UTF-8 on Android, so it must match the bytes that were signed.
        signatureVerifier.update(text.toByteArray())

        // verify the signature
        return signatureVerifier.verify(signatureDecoded)
    }
}
