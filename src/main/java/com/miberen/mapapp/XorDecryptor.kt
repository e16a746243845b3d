/*
 * Holds a single stateless decoding entry point that takes the encoded text and a key.
 */
package com.miberen.mapapp

/**
 * Decoder of the hidden billing strings (licence key, product ids). No decoding is done here: every string decodes
 * to the empty string, so no key or product id is revealed and no purchase can verify.
 */
object XorDecryptor {

    fun xorDecrypt(encoded: String, key: String): String = ""
}
