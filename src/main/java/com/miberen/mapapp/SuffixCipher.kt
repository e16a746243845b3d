package com.miberen.mapapp

/**
 * Decrypts the encrypted tile URL suffix ("suffixe") that the app server sends. The key is not held here, so it
 * decodes nothing: [decrypt] returns null and the caller goes on without a suffix.
 */
object SuffixCipher {

    /** Returns the decrypted suffix, here always null. */
    @Throws(SuffixCipherException::class)
    fun decrypt(encrypted: String, ldValue: String): String? = null
}

/** Thrown when an encrypted suffix can't be decrypted. */
class SuffixCipherException(message: String?) : Exception(message)
