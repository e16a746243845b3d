/*
 * Gives the renderer a TileCache that holds no bitmaps. Lookups give null, put discards its input,
 * and observers and working sets are ignored. purge and destroy clear the job map, and the
 * capacity given at construction is reported for both levels.
 */
package app.maprender

import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.queue.Job
import org.mapsforge.map.model.common.Observer

class TileKeyCache(private val capacity: Int) : TileCache {
    private val tiles = HashMap<Job, Void?>()
    override fun containsKey(tileKey: Job): Boolean {
        return tiles.containsKey(tileKey)
    }

    // the rest of the cache interface: nothing is stored, so nothing is returned
    override fun get(key: Job): TileBitmap? = null

    override fun getImmediately(key: Job): TileBitmap? = null

    override fun put(key: Job, bitmap: TileBitmap) {}

    override fun getCapacity(): Int = capacity

    override fun getCapacityFirstLevel(): Int = capacity

    override fun setWorkingSet(workingSet: Set<Job>) {}

    override fun purge() {
        tiles.clear()
    }

    override fun destroy() {
        tiles.clear()
    }

    override fun addObserver(observer: Observer) {}

    override fun removeObserver(observer: Observer) {}
}
