/*
 * Stateless helpers for exports and sharing: choosing file names and extensions per format,
 * guessing an import format from a URI, parsing geo: URIs into a Location, and launching view or
 * send intents. extensionOf is the single source of extensions, used by withExtension and
 * makeFileName, while getFormatName gives the display name. The intent launchers catch
 * ActivityNotFoundException and show a toast instead of failing.
 */
package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.Logger
import app.geo.MimeTypes
import app.geo.getMessageOr
import strings.StringRes
import geo2.ListItem

object ShareUtils {

    enum class FileFormat {
        GPX, KML, KMZ, TCX, TEXT, CSV, JSON, MIBEREN_SYNC_JSON, MIBEREN_WAYPOINT, PDF
    }

    /**
     * Example: "track.kml" as GPX becomes "track.gpx" because ".gpx" does not end with "kml";
     * "track" gets ".gpx" appended; "track.gpx" stays as it is. The slice removes the extension
     * and one separator character.
     */
    fun withExtension(fileName: String, format: FileFormat): String {
        val curExt = FileUtils.getExtension(fileName)
        val targetExt = extensionOf(format)

        return if (curExt == null) {
            fileName + targetExt
        } else if (!targetExt.endsWith(curExt)) {
            fileName.substring(0, fileName.length - curExt.length - 1) + targetExt
        } else {
            fileName
        }
    }

    fun googleMapsUrl(loc: Location): String {
        return "https://maps.google.com/maps?q=${GeoMath.formatCoord(loc.latitude)},${GeoMath.formatCoord(loc.longitude)}"
    }

    fun makeBaseName(singular: String, plural: String, items: List<ListItem>): String {
        // One item uses its label; several use the count, plural and current time, e.g. 3 items
        // with plural waypoints give "3_waypoints_" plus the time. Only a blank single label
        // reaches the singular fallback, since the multi-item name is never blank.
        val baseName = if (items.size == 1) {
            items[0].label
        } else {
            "${items.size}_${plural}_${DateFormatter.now()}"
        }
        return if (baseName.isBlank()) {
            "${singular}_${DateFormatter.now()}"
        } else {
            FileUtils.sanitizeFileName(baseName)
        }
    }

    fun makeFileName(format: FileFormat, singular: String, plural: String, items: List<ListItem>): String {
        val ext = extensionOf(format)

        // An empty list yields a name such as "Empty.gpx" without consulting any labels.
        if (items.isEmpty()) {
            return "Empty$ext"
        }

        val baseName = makeBaseName(singular, plural, items)

        // A label already ending in the extension is not given it twice.
        return if (baseName.endsWith(ext)) {
            baseName
        } else {
            "$baseName$ext"
        }
    }

    /**
     * Formats without a case, such as TCX, reach else and throw IllegalArgumentException;
     * getFormatName behaves the same way.
     */
    fun extensionOf(format: FileFormat): String = when (format) {
        FileFormat.GPX -> ".gpx"
        FileFormat.KML -> ".kml"
        FileFormat.KMZ -> ".kmz"
        FileFormat.TEXT -> ".txt"
        FileFormat.CSV -> ".csv"
        FileFormat.JSON -> ".json"
        FileFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
        FileFormat.MIBEREN_WAYPOINT -> ".atlwpz"
        FileFormat.PDF -> ".pdf"
        else -> throw IllegalArgumentException("unknown format!")
    }

    /**
     * Try to determine the file format from the given uri.
     */
    fun formatFromUri(ctx: Context, uri: Uri?): FileFormat? {
        if (uri == null) return null

        try {
            var name: String? = null
            // Content URIs take the display name from the first row of the provider's result;
            // other URIs use their path.
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                ctx.contentResolver.query(uri, null, null, null, null)?.use {
                    val nameIdx = if (it.moveToFirst()) {
                        it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    } else {
                        -1
                    }
                    if (nameIdx != -1) name = it.getString(nameIdx)
                }

            } else {
                name = uri.path
            }

            // Only the five listed extensions, compared in lower case, map to a format; anything
            // else, or any exception, gives null.
            val ext = FileUtils.getExtension(name)?.lowercase()

            return when (ext) {
                "csv" -> FileFormat.CSV
                "atlwpz" -> FileFormat.MIBEREN_WAYPOINT
                "gpx" -> FileFormat.GPX
                "kml" -> FileFormat.KML
                "kmz" -> FileFormat.KMZ
                else -> null
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return null
    }

    fun getFormatName(ctx: Context, format: FileFormat): String = when (format) {
        FileFormat.GPX -> "GPX"
        FileFormat.KML -> "KML"
        FileFormat.KMZ -> "KMZ"
        FileFormat.TEXT -> ctx.getString(StringRes.plaintext)
        FileFormat.CSV -> "CSV"
        FileFormat.JSON -> "JSON"
        FileFormat.MIBEREN_SYNC_JSON -> "MIBEREN Sync JSON"
        FileFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
        FileFormat.PDF -> "PDF"
        else -> throw IllegalArgumentException("unknown format!")
    }

    fun canViewFile(ctx: Context, uri: Uri): Boolean {
        // On API level 24 and above this returns false without checking for a viewer.
        if (Build.VERSION.SDK_INT >= 24) {
            return false
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "file/*")
        val viewResInfo = intent.resolveActivityInfo(ctx.packageManager, 0)

        return viewResInfo != null
    }

    fun canShareFile(ctx: Context, fPath: String): Boolean {
        // No known MIME type for the file means false; otherwise the result is true only if some
        // activity handles ACTION_SEND for that type.
        val mimeType = MimeTypes.mimeTypeOf(java.io.File(fPath)) ?: return false

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        val shareResInfo = intent.resolveActivityInfo(ctx.packageManager, 0)

        return shareResInfo != null
    }

    fun parseGeoUri(uri: String?): Location? {
        // Example: "geo:47.5,8.2?q=Town" gives geoPart "47.5,8.2?q=Town", parts "47.5" and
        // "8.2?q=Town", a longitude cut at '?' to 8.2, and the qname "Town".
        if (uri == null || !uri.startsWith("geo:") || uri.trim().length < 5) {
            return null
        }

        // Cut the 'geo:'
        var geoPart = uri.substring(4)

        val baseUriQ = geoPart.indexOf("?")
        val coordParts = geoPart.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val lat = coordParts[0]
        val lon = if (baseUriQ == -1) {
            coordParts[1]
        } else {
            coordParts[1].substring(0, coordParts[1].indexOf('?'))
        }
        val lat_d = (lat).toDouble()
        val lon_d = (lon).toDouble()

        // Try to get the qname, if available.
        var qName: String? = null
        if (baseUriQ != -1) {
            geoPart = geoPart.substring(baseUriQ + 1)
            val qnamePart = geoPart.indexOf("q=")
            if (qnamePart != -1) {
                // Everything after q= becomes the name, including any further parameters.
                qName = geoPart.substring(qnamePart + 2)
            }
        }

        val pos = Location("geo")
        pos.latitude = lat_d
        pos.longitude = lon_d
        // The name is stored under the "qname" extra only when it is not blank.
        if (!qName.isNullOrBlank()) {
            val extras = Bundle()
            extras.putString("qname", qName)

            pos.extras = extras
        }

        return pos
    }

    fun viewFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "file/*")
        // NEW_TASK lets a non-activity context start the viewer; the read grant lets the viewer
        // open the URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getMessageOr(), Toast.LENGTH_LONG).show()
            Logger.logError(e)
        }
    }

    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        ctx.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        val mimeType = MimeTypes.mimeTypeOf(ctx, uri)
        shareStream(ctx, uri, chooserTitle, null, null, mimeType)
    }

    fun shareStream(ctx: Context, uri: Uri, chooserTitle: String?, subject: String?, text: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = mimeType
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        // setDataAndType sets the type again alongside the data; EXTRA_STREAM carries the URI for
        // receivers that read the stream extra.
        intent.setDataAndType(uri, mimeType)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        val chooserIntent = Intent.createChooser(intent, chooserTitle)
        // The grant is also put on the chooser so that the chosen app can read the URI.
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            ctx.startActivity(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getMessageOr(), Toast.LENGTH_SHORT).show()
            Logger.logError(e)
        }
    }
}
