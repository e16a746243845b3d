package app.geo

import android.content.Context
import res.StringRes

/**
 * Base class to validate input values.
 */
abstract class InputValidator {

    /**
     * One of the VALUE_ constants; it starts as VALUE_OK until something is validated.
     */
    private var state = 0

    /**
     * Returns the message of the current [state].
     *
     * @param ctx A Context required to retrieve the error message.
     * @return Returns the message of the current [state] or `null` if the last validated value is valid.
     */
    fun getErrorMessage(ctx: Context): String? {
        // Unknown state values are treated like VALUE_OK and give no message.
        when (state) {
            VALUE_OK -> return null
            VALUE_TOO_LARGE -> return ctx.getString(StringRes.valueTooLarge)
            VALUE_TOO_SMALL -> return ctx.getString(StringRes.valueTooSmall)
            VALUE_OTHER -> return ctx.getString(StringRes.invalidValue)
            else -> return null
        }
    }

    protected fun setState(state: Int) {
        this.state = state
    }

    /**
     * Validates the given value (normally a [String]).
     *
     * @param value The raw value to test.
     * @return `true` if the given value is ok, `false` otherwise.
     */
    open fun validate(value: Any?): Boolean {
        // Null and blank strings are invalid; any other non-string value passes. Subclasses narrow
        // this through setState.
        if (value == null) {
            state = VALUE_OTHER
            return false
        } else if (value is String) {
            if (value.isBlank()) {
                state = VALUE_OTHER
                return false
            }
        }

        state = VALUE_OK
        return true
    }

    companion object {
        const val VALUE_OK = 0
        const val VALUE_TOO_LARGE = 1
        const val VALUE_TOO_SMALL = 2
        const val VALUE_OTHER = 3
    }
}
