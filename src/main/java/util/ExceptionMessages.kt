/*
 * Makes sure an error always yields some text to show.
 */
package util

/** Turns exceptions into a message that can be shown to the user. */
object ExceptionMessages {

    /** The exception's own (localized) message, or its class name where it carries none. */
    fun getErrorMessage(e: Throwable): String {
        // A null, empty or blank message falls back to the simple class name, so an IOException
        // with no message gives "IOException".
        return e.localizedMessage?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }
}

/** @see ExceptionMessages.getErrorMessage */
fun Throwable.toUserMessage(): String = ExceptionMessages.getErrorMessage(this)
