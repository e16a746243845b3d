package app.maprender

import app.tiles.KeyCache
import app.tiles.TileKey
import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.map.model.common.Observer

/**
 * Lookup only: the map is never filled here, so hasKey is always false and capacity is unused.
 */
class TileKeyCache(private val capacity: Int) : KeyCache {
    private val tiles = HashMap<TileKey, Void?>()
    override fun containsKey(tileKey: TileKey): Boolean {
        return tiles.containsKey(tileKey)
    }

    // the rest of the cache interface: nothing is stored, so nothing is returned
    override fun get(key: TileKey): TileBitmap? = null

    override fun getImmediately(key: TileKey): TileBitmap? = null

    override fun put(key: TileKey, bitmap: TileBitmap) {}

    override fun getCapacity(): Int = capacity

    override fun getCapacityFirstLevel(): Int = capacity

    override fun setWorkingSet(workingSet: Set<TileKey>) {}

    override fun purge() {
        tiles.clear()
    }

    override fun destroy() {
        tiles.clear()
    }

    override fun addObserver(observer: Observer) {}

    override fun removeObserver(observer: Observer) {}
}
