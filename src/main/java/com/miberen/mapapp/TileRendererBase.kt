package com.miberen.mapapp

/**
 * Base class for tile renderers.
 */
abstract class TileRendererBase(tile: MapTile) : TileLoadJob(tile) {

    /**
     * Implementations report the result through cb instead of returning it.
     */
    abstract fun renderTile(tileLoader: TileLoader, cb: LoadCallback)
}
