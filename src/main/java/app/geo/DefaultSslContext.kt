/*
 * Each call builds and initialises a new context; the null arguments let the platform pick its
 * default managers and random source.
 */
package app.geo

import javax.net.ssl.SSLContext

/** Builds the TLS context with the platform's default key and trust managers, for tile downloads. */
object DefaultSslContext {

    fun create(): SSLContext {
        return SSLContext.getInstance("TLS").apply { init(null, null, null) }
    }
}
