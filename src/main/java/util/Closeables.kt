/*
 * Closing a null receiver does nothing, and only IOException is swallowed; any other exception
 * still propagates.
 */
package util

import java.io.Closeable
import java.io.IOException

/** Closes this resource, if any, ignoring the IOException that closing may throw. */
fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: IOException) {
        // nothing to do: the resource is released as far as it can be
    }
}
