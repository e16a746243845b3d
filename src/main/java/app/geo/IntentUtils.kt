package app.geo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import geo2.NamedLocation

/**
 * Show the location in a map app by a "geo:" intent.
 *
 * @param ctx The context.
 */
fun NamedLocation.showLocationInMaps(ctx: Context) {
    try {
        val loc = location
        // A plain "geo:lat,lon" URI with no label.
        val uri = "geo:${loc.latitude},${loc.longitude}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // If no app handles the intent, the exception is logged and its message shown as a toast.
        ctx.startActivity(intent)
    } catch (e: Exception) {
        Logger.logException(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Call the Google maps app to navigate to this [NamedLocation].
 *
 * @param ctx The context.
 */
fun NamedLocation.navigateToLocation(ctx: Context) {
    try {
        val loc = location
        // This scheme is handled by the Google Maps app. Without it, startActivity throws and the
        // catch below reports the error.
        val uri = "google.navigation:q=${loc.latitude},${loc.longitude}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        ctx.startActivity(intent)
    } catch (e: Exception) {
        Logger.logException(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
