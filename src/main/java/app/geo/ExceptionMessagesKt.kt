package app.geo

import android.content.Context
import res.StringRes

/**
 * Return the localized message or the message or a generic message for an exception.
 */
fun Exception?.getErrorMessage(ctx: Context): String {
    // A null exception, or one with no message, falls back to the generic localized error.
    return this?.localizedMessage ?: this?.message ?: ctx.getString(StringRes.generic_error)
}

/**
 * Return the localized message or the message or [defaultMessage].
 */
fun Exception?.getMessageOr(defaultMessage: String = ""): String {
    // A null receiver returns the default message.
    return this?.localizedMessage ?: this?.message ?: defaultMessage
}
