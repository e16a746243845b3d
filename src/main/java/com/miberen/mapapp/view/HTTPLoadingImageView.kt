/*
 * Downloads an image on the IO dispatcher and shows it from the main thread, or passes an error
 * text to the one registered error listener. The background block returns either a Bitmap or a
 * message string, and the main-thread code tells them apart by type.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** An image view that loads its picture from an HTTP(S) URL in the background; a failure goes to its [ErrorListener]. */
class HTTPLoadingImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {

    /** Told when the image at the URL could not be loaded. */
    interface ErrorListener {
        fun onError(errMsg: String)
    }

    private var errorListener: ErrorListener? = null

    fun setErrorListener(l: ErrorListener?) {
        errorListener = l
    }

    /** Loads the image at [url] and shows it; a null URL, an HTTP error or an undecodable answer reports an error. */
    fun setImageURL(url: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                            "HTTP ${conn.responseCode}: $url"
                        } else {
                            // decodeStream yields null for data it cannot decode, and the elvis
                            // operator turns that null into a message.
                            conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: "not an image: $url"
                        }
                    } finally {
                        // Runs whether the answer was good or not, so every opened connection is
                        // closed.
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Any exception, from a bad or null URL to a network failure, becomes its
                    // toString text as the error message.
                    e.toString()
                }
            }
            if (result is Bitmap) setImageBitmap(result) else errorListener?.onError(result.toString())
        }
    }
}
