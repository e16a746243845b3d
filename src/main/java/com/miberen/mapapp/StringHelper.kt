package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

/**
 * String helper class for convenience string dealings.
 */
object StringHelper {

    /**
     * Joins the string representation of a various set of items.
     */
    fun join(vararg parts: Any): String {
        val sb = StringBuilder()
        parts.forEach {
            // The String branch skips a toString() call; both branches append the same text, so
            // join(1, "a", 2.5) gives "1a2.5".
            sb.append(if (it is String) it else it.toString())
        }
        return sb.toString()
    }

    /**
     * Parses HTML.
     */
    fun parseHtml(msg: String): Spanned {
        return HtmlCompat.fromHtml(msg, 0)
    }

    /**
     * Gets a string resource and adds some suffixes to it.
     *
     * Returns an empty string if [context] is null.
     */
    fun getStringWithSuffix(context: Context?, @StringRes id: Int, vararg suffix: String): String {
        // A null context yields an empty string even when suffixes are given, rather than the
        // error marker from getStringOrError.
        if (context == null) return ""

        val sb = StringBuilder(getStringOrError(context, id))

        suffix.iterator().forEach {
            sb.append(it)
        }

        return sb.toString()
    }

    /**
     * Concats a variable number of strings.
     */
    fun concat(msg: String, vararg suffix: String): String {
        val sb = StringBuilder(msg)
        suffix.forEach { sb.append(it) }
        return sb.toString()
    }

    /**
     * Get string resource.
     */
    fun getStringOrError(context: Context?, @StringRes id: Int): String {
        // When either context is null, the fixed marker text is returned instead of throwing, so
        // callers always get a non-null string.
        return if (context != null && context.applicationContext != null) {
            context.applicationContext.resources.getString(id)
        } else "err: frs!"
    }
}
