/*
 * Sets a TextView's text and makes it VISIBLE, or sets it GONE when the text is null or blank.
 * When hidden, the previous text is left in place.
 */
package app.geo

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(text: CharSequence?) {
    when {
        text != null && !text.isBlank() -> {
            this.text = text
            View.VISIBLE
        }
        else -> View.GONE
    }.apply { visibility = this }
}

fun TextView.setStringOrHide(text: String?) {
    when {
        text != null && !text.isBlank() -> {
            this.text = text
            View.VISIBLE
        }
        else -> View.GONE
    }.apply { visibility = this }
}
