package app.geo.io

import android.content.Context
import app.drawing.objects.GeoDataCollection
import java.io.File

/**
 * A writer of a [GeoDataCollection] into a file of one format (GeoJSON, KML).
 */
interface FeatureExporter {

    /**
     * Writes [item] to [outFile] and returns the written file.
     */
    fun write(ctx: Context, outFile: File, item: GeoDataCollection): File
}
