package app.kml

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Base class for any KML reader.
 */
abstract class KmlReader {

    /**
     * Read a KML document from the given Uri.
     *
     * @param ctx A context.
     * @param collector Collects the parsed items.
     * @param uri Data source to read from.
     * @param settings Settings to control the import
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    open fun readUri(ctx: Context, collector: ActivityCollector, uri: Uri, settings: ImportSettings?) {
        // openInputStream may return null; subclasses decide how to handle a null stream in
        // readStream.
        val inStream = ctx.contentResolver.openInputStream(uri)
        readStream(ctx, collector, inStream, settings)
    }

    /**
     * Read a KML document from the given inStream.
     *
     * @param inStream     The data source
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    abstract fun readStream(ctx: Context, collector: ActivityCollector, inStream: InputStream?, settings: ImportSettings?)

    /**
     * An empty companion lets callers add extension functions on the class itself.
     */
    companion object
}
