/*
 * Persists a layer's opacity in the layer database, keyed by the layer's id.
 */
package com.miberen.mapapp

import app.bulkdownload.LayerDatabase

/**
 * remember the newly set layer opacity
 */
internal fun layerOpacityCoroutine(
    activity: MapActivity,
    layer: TiledMapLayer,
    opacity: Float
) {
    val layerDatabase = LayerDatabase.getInstance(activity)
    layerDatabase.setLayerOpacity(layer.layerId, opacity)
}
