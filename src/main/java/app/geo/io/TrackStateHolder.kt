/*
 * A single holder built by the companion LazyValue through the private constructor. It keeps the
 * ShapeStore for the given Context and a nullable last collection.
 */
package app.geo.io

import android.content.Context
import app.bulkdownload.ShapeStore
import app.drawing.objects.GeoDataCollection
import com.miberen.mapapp.LazyValue

class TrackStateHolder private constructor(context: Context) {

    companion object : LazyValue<TrackStateHolder>(::TrackStateHolder)

    private val repository = ShapeStore.getInstance(context)

    /**
     * Read-only view of lastCollection; null until something assigns it.
     */
    val collection: GeoDataCollection?
        get() = lastCollection

    private val entries = mutableListOf<Any>()
    private var lastCollection: GeoDataCollection? = null
}
