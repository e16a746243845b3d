package com.miberen.mapapp

import app.bulkdownload.LayerDatabase

/**
 * Loads the map layer described by the given layer info; problems are collected in the log.
 */
internal fun loadLayerCached(
    activity: MapActivity,
    layer: LayerDatabase.LayerInfo,
    logger: ErrorLog
): TiledMapLayer? {
    // Uses the cached loader; failures are written to the passed log.
    return LayerDatabase.getInstance(activity).loadLayerCached(activity, layer.id, logger)
}
