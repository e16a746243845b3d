package com.miberen.mapapp

import app.geo.Logger
import app.bulkdownload.LayerDatabase
import app.geo.getMessageOr

/**
 * Loads the layer with the given id and makes it the current one; problems are collected in the returned log.
 */
internal fun layerAddCoroutine(
    activity: MapActivity,
    itemId: Long
): Pair<TiledMapLayer?, ErrorLog> {
    val logger = ErrorLog()
    var layer: TiledMapLayer? = null
    try {
        val db = LayerDatabase.getInstance(activity)
        // Passing true allows a fallback layer when the requested one cannot be loaded.
        layer = db.loadLayerWithFallback(activity, itemId, true, logger)
        if (layer != null) {
            // Only a successfully loaded layer becomes the current id; on failure the previous one
            // stays.
            activity.setLayerId(layer.layerId)
        }
    } catch (e: Exception) {
        // Failures end up in the returned log, with a null layer, instead of being thrown.
        Logger.logException(e)
        logger.addError("Exception", e.getMessageOr())
    }
    return Pair(layer, logger)
}
