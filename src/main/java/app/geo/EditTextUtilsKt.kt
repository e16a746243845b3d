package app.geo

import android.widget.EditText

/**
 * Show an error if [EditText] is empty.
 */
fun EditText.showErrorIfEmpty(errorMessage: String? = null, focus: Boolean = false): Boolean {
    // Whitespace-only input counts as empty; a filled field has any earlier error cleared.
    return if (text.toString().isBlank()) {
        // With no message the existing error is left unchanged.
        if (errorMessage != null) error = errorMessage
        if (focus) requestFocus()
        true
    } else {
        error = null
        false
    }
}

/**
 * Parses an int from the [EditText].
 *
 * @param default The default value the [EditText] is empty or the input value is not an int.
 */
fun EditText.parseIntText(default: Int): Int {
    return try {
        text.toString().trim().toInt()
    } catch (e: NumberFormatException) {
        // Empty, whitespace-only and out-of-range input all end here and return the default.
        Logger.logException(e)
        default
    }

}
