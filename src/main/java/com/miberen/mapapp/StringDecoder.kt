package com.miberen.mapapp

/** Decoder of the app's encoded strings; no decoder is at hand, so it decodes nothing and reports it. */
object StringDecoder {

    /** Thrown when a string cannot be decoded. */
    class DecodeException(message: String) : Exception(message)

    /** Decodes [encoded] with [key]; without a decoder it throws [DecodeException]. */
    @Throws(DecodeException::class)
    fun decode(encoded: String, key: String): String? = throw DecodeException("no decoder for encoded strings")
}
