/*
 * Reads a shape file from a content Uri off the main thread, then publishes the parsed collection
 * and its point, path and polygon counts through LiveData. It later saves that collection under a
 * name the user supplies. importShape has to succeed before trySaveShape can save anything, and
 * failures are logged and shown through statusMessage.
 */
package app.mapcache.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.StringRes
import app.bulkdownload.ShapeStore
import app.drawing.objects.GeoDataCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.io.FeatureImporter as ShapeReader
import app.geo.FileUtils
import app.geo.Logger
import app.geo.getErrorMessage

class ShapeImportViewModel: ViewModel() {

    /**
     * Set only when an import yields a non-empty collection, and trySaveShape saves whatever it
     * holds.
     */
    val loadedShape = MutableLiveData<GeoDataCollection>()

    val pointCount = MutableLiveData<Int>()
    val pathCount = MutableLiveData<Int>()
    val polygonCount = MutableLiveData<Int>()

    val statusMessage = MutableLiveData<String>()
    val fileName = MutableLiveData<String>()
    val fileNameError = MutableLiveData<String>()

    var keepLabels = false

    var keepGeometry = false

    var simplify = false

    /**
     * Returns true only after handing the collection to ShapeStore. The name is checked first, so
     * a blank name is reported even when nothing is loaded.
     */
    fun trySaveShape(ctx: Context): Boolean {
        val name = fileName.value

        if (name.isNullOrBlank()) {
            fileNameError.value = ctx.getString(StringRes.nameRequired)
            return false
        }

        val geoDataCollection = loadedShape.value
        if (geoDataCollection == null) {
            statusMessage.value = ctx.getString(common.StringRes.noDataLoaded)
            return false
        }

        ShapeStore.getInstance(ctx).saveFeatureCollection(geoDataCollection, name)

        return true
    }

    fun importShape(ctx: Context, shapeReader: ShapeReader, shapeFile: Uri) {
        // The coroutine runs on Main so every LiveData assignment happens on the main thread,
        // while the read itself moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    shapeReader.readStream(ctx, ctx.contentResolver.openInputStream(shapeFile), null, null)
                }

                if (result != null && !result.isEmpty) {
                    loadedShape.value = result

                    pointCount.value = result.points.size
                    // Markers count as paths, so 2 markers and 3 paths give 5.
                    pathCount.value = result.markers.size + result.paths.size
                    polygonCount.value = result.polygons.size + result.multiPolygons.size

                    // Replaces any name typed before the import with the file's display name.
                    fileName.value = FileUtils.getDisplayName(ctx, shapeFile)

                } else {
                    statusMessage.value = "${FileUtils.getDisplayName(ctx, shapeFile)} contains no data!"
                }
            } catch (e: Exception) {
                Logger.logException(e)
                statusMessage.value = e.getErrorMessage(ctx)
            }
        }
    }
}
