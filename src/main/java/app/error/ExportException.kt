/*
 * Checked exception that wraps an IllegalAccessException as its cause.
 */
package app.error

public class ExportException(cause: IllegalAccessException) : Exception(cause) {

}
