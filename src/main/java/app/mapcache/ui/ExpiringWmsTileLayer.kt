package app.mapcache.ui

import android.content.Context
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.TiledMapLayer
import geo2.BoundingBox
import java.io.File

/**
 * A WMS tile layer that compares the last modification time of cached tile files with a reference time.
 */
class ExpiringWmsTileLayer : CustomWMSTiledMapLayer() {

    private var expiryTime: Long = 0

    init {
        OOB_TILE_ASSET_NAME = "tile_oob_miberen_sl_white.png"
        retryMode = TiledMapLayer.RetryMode.NoRetry
        retrieveMode = TiledMapLayer.RetrieveMode.TileRetrieve
        // By default, any tile file written before this layer was created fails isValidCacheFile.
        expiryTime = System.currentTimeMillis()
    }

    /**
     * Sets the reference time that tile files are compared against; defaults to the creation time of the layer.
     */
    fun setExpiryTime(value: Long) {
        expiryTime = value
    }

    /**
     * Set the bounding box to be shown on the map.
     */
    fun setBoundingBox(bbox: BoundingBox) {
        bounds = bbox
    }

    override fun isValidCacheFile(ctx: Context, f: File): Boolean {
        // Files written before the reference time have expired. With expiryTime 1000, a file
        // modified at 999 is not valid and one modified at 1000 is.
        return f.lastModified() >= expiryTime
    }
}
