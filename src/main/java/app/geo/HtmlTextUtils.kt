package app.geo

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

/**
 * This class provides some basic functionality for translating HTML to Spanned
 * and vice versa
 */
object HtmlTextUtils {
    /**
     * Converts an HTML-string to Spanned.
     */
    fun toSpanned(s: String): CharSequence {
        // The flag variant exists only from API 24; older releases fall back to the deprecated
        // single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(s)
        }
    }

    /**
     * Converts an HTML-resource to Spanned. The arguments are HTML encoded
     * before they are applied to the resource.
     *
     * @param resource the HTML resource to convert
     * @param args arguments to apply to the resource
     * @return the spanned containing the HTML
     */
    fun formatHtmlResource(context: Context, resource: Int, vararg args: String): CharSequence {
        // Arguments are HTML-escaped so characters such as < or & in them render as text, not
        // markup.
        val encoded = args.map { TextUtils.htmlEncode(it) }
        // Turns the resource's styled text back into HTML so its formatting survives String.format
        // and re-parsing.
        val html = toHtmlString(SpannedString(context.getText(resource)))
        return toSpanned(String.format(html, *encoded.toTypedArray()))
    }

    /**
     * Blank or null text hides the view with GONE, so it takes no layout space; otherwise the text
     * is set and the view shown.
     */
    fun setTextOrHide(tv: TextView, text: String?, parseAsHtml: Boolean = false) {
        when {
            text != null && !text.isBlank() -> {
                if (parseAsHtml) tv.text = toSpanned(text)
                else tv.text = text
                View.VISIBLE
            }
            else -> View.GONE
        }.apply { tv.visibility = this }
    }

    /**
     * Blank or null text is replaced by nullValue; the view's visibility is left unchanged.
     */
    fun setTextOrDefault(tv: TextView, text: String?, nullValue: String, parseAsHtml: Boolean = false) {
        when {
            text != null && !text.isBlank() -> if (parseAsHtml) toSpanned(text) else text
            else -> nullValue
        }.apply { tv.text = this }
    }

    /**
     * Converts Spanned to an HTML string.
     */
    fun toHtmlString(s: Spanned): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.toHtml(s, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.toHtml(s)
        }
    }
}
