/*
 * Resolves MIME types from file extensions taken from a Uri, a File or a string. It asks the
 * platform MimeTypeMap first and falls back to a small built-in table for extensions the platform
 * does not know.
 */
package app.geo

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

object MimeTypes {
    fun mimeTypeOf(ctx: Context, uri: Uri): String? {
        return mimeTypeOfExtension(FileUtils.getFileExtension(ctx, uri))
    }

    fun mimeTypeOf(file: File): String? {
        return mimeTypeOfExtension(FileUtils.getExtension(file.name))
    }

    /**
     * Null input gives null. Otherwise the extension is lowercased and one leading dot is dropped,
     * so ".GPX" looks up "gpx", and any extension with no known type becomes text/plain.
     */
    fun mimeTypeOfExtension(fExt: String?): String? {
        return fExt?.let {
            var ext = fExt.lowercase(Locale.ROOT)
            if (ext.startsWith(".")) {
                ext = ext.substring(1)
            }
            lookupMimeType(ext) ?: "text/plain"
        }
    }

    /**
     * The extension is not lowercased here, so callers pass it as it should be matched; anything
     * matched by neither the platform nor the table returns null.
     */
    fun lookupMimeType(ext: String?) : String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                ?: when (ext) {
                    "gpx" -> {
                        "application/gpx+xml"
                    }
                    "kml" -> {
                        "application/vnd.google-earth.kml+xml"
                    }
                    "kmz" -> {
                        "application/vnd.google-earth.kmz"
                    }
                    "xml" -> {
                        "application/xml"
                    }
                    "zip" -> {
                        "application/zip"
                    }
                    "jpg", "jpeg" -> {
                        "image/jpeg"
                    }
                    "pdf" -> {
                        "application/pdf"
                    }
                    "txt", "csv" -> {
                        "text/plain"
                    }
                    else -> {
                        null
                    }
                }

    }

    /**
     * Entries whose extension has no known type are dropped, and an empty or all-unknown input
     * returns null instead of an empty array.
     */
    fun mimeTypesFor( fExts: Array<String> ): Array<String>? {
        val mimes = ArrayList<String>()
        fExts.forEach {
            val ext = FileUtils.getExtension(it)
            lookupMimeType(ext)?.let { mT ->
                mimes.add(mT)
            }
        }
        return if (mimes.isNotEmpty()) mimes.toTypedArray() else null
    }
}
