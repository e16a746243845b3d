package app.maprender

import app.tiles.KeyCache
import app.tiles.TileKey

/**
 * Lookup only: the map is never filled here, so hasKey is always false and capacity is unused.
 */
class TileKeyCache(private val capacity: Int) : KeyCache {
    private val tiles = HashMap<TileKey, Void?>()
    override fun hasKey(tileKey: TileKey): Boolean {
        return tiles.containsKey(tileKey)
    }
}
