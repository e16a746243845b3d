/*
 * Verifies that a string was signed with the private half of an RSA key supplied as a Base64 X.509
 * public key, using SHA1withRSA. verifyPurchase rejects empty input, decodes the key and then
 * checks the signature. A bad signature encoding, an unusable key or a signature error is logged
 * and yields false. A missing algorithm surfaces as a RuntimeException, and a malformed key
 * specification surfaces as an IOException thrown out of verifyPurchase.
 */
package com.miberen.mapapp

import android.text.TextUtils
import android.util.Base64
import app.geo.Logger
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {

    /**
     * The decoded bytes must be a DER SubjectPublicKeyInfo structure for X509EncodedKeySpec to
     * accept them.
     */
    private fun decodePublicKey(base64PublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A runtime without RSA is treated as unrecoverable rather than as a failed check.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            Logger.logWarning(msg)
            // Kotlin does not require this checked exception to be declared, so it reaches the
            // caller of verifyPurchase uncaught.
            throw IOException(msg)
        }

    }

    private fun verifySignature(mKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Logger.logWarning("Base64 decoding failed.")
            return false
        }

        try {
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(mKey)
            // Kotlin's toByteArray encodes as UTF-8, so the signer must have signed the same UTF-8
            // bytes.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logger.logWarning("Signature verification failed...")
                return false
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Logger.logWarning("Invalid key specification.")
            return false
        } catch (e: SignatureException) {
            Logger.logWarning("Signature exception.")
            return false
        }

        return true
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed data string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // All three strings must be non-empty; a single empty one fails without any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Logger.logWarning("Purchase verification failed: missing data.")
            return false
        }

        return verifySignature(decodePublicKey(base64PublicKey), signedData, signature)
    }

}
