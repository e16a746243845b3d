package com.miberen.mapapp

/**
 * remember the newly set layer opacity
 */
internal fun layerOpacityCoroutine(
    activity: MapActivity,
    layer: TiledMapLayer,
    opacity: Float
) {
    val layerDatabase = activity.layerManager
    // Stored per layer id.
    layerDatabase.setLayerOpacity(layer.id, opacity)
}
