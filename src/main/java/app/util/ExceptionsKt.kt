/*
 * Helpers for recognising a cancellation exception and rethrowing throwables.
 */
package app.util

/**
 * Walks the class and all its superclasses, so subclasses match too; the name is compared as a
 * string, so the class needs no import.
 */
val Throwable.isProcessCanceled: Boolean
    get() {
        var clz: Class<*>? = javaClass

        do {
            val canonicalName = clz?.canonicalName

            if (canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
                return true
            }

            clz = clz?.superclass
        } while (null != clz)

        return false
    }

/**
 * Never returns; it throws e unchanged, and the return type lets the call stand where an
 * expression is needed.
 */
fun asRuntimeException(e: Throwable): RuntimeException = throw e
