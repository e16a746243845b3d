package app.geo.io

import android.content.Context
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.GeometryType
import app.kml.ImportSettings
import java.io.InputStream

/**
 * Base of the readers that turn a geo data stream (e.g. GeoJSON) into a [GeoDataCollection].
 */
abstract class FeatureImporter {

    /**
     * Reads the stream; [types] lists geometry types to leave out (null: keep all). Returns null when nothing could be read.
     */
    abstract fun readStream(
        ctx: Context,
        stream: InputStream?,
        types: List<GeometryType>?,
        settings: ImportSettings?
    ): GeoDataCollection?
}
