package com.miberen.mapapp

import android.content.Context
import app.geo.FileUtils
import app.geo.MathUtils
import java.io.File
import kotlin.math.pow

/** The name the tile tasks and layers give [TileCacheEntry]. */
typealias MapTile = TileCacheEntry

/**
 * A tile instance to hold basic information to identify the tile, cache if or store it permanently,
 * if the internal relative path is not null, and loading and storing on-demand the <code>File</code>
 * instance used to store the tile.
 */
class TileCacheEntry(
    val layer: TiledMapLayer,
    val tileX: Long,
    val tileY: Long,
    val zoom: Int
) {
    val tileName: String
    private var cachedKey: String? = null

    private val wrappedX: Long
    private val wrappedY: Long

    private val isPersistent: Boolean

    /**
     * The abstract path on the raw storage of the device. If this is
     * [null] then [File] operations will be not permitted.
     */
    val relativePath: String?

    /**
     * Holding the file instance to access the file that is used to store the tile's data.
     */
    private var cachedFile: File? = null

    /**
     * Tile coordinates wrap into 0..2^zoom-1, e.g. zoom 2 gives 4 tiles, so x = 5 maps to 1 and x
     * = -1 to 3.
     */
    init {
        // Int overflows for zoom 31 and above.
        val numberOfTiles = 2.0.pow(zoom.toDouble()).toInt()

        this.wrappedX = MathUtils.INSTANCE.modulo(tileX, numberOfTiles)
        this.wrappedY = MathUtils.INSTANCE.modulo(tileY, numberOfTiles)

        this.tileName = layer.getLocalTileName(wrappedX, wrappedY, zoom)
        this.relativePath = layer.getTileFileName(wrappedX, wrappedY, zoom)
        this.isPersistent = layer.isNotCacheable
    }

    fun isFileValid(ctx: Context, fRoot: File): Boolean {
        // Entries without a path have no file, so they are always treated as valid.
        if (relativePath == null) return true

        return getExistingFile(fRoot)?.let { tmpFile ->
            if (tmpFile.exists()) {
                !layer.isInvalidTileFile(ctx, tmpFile)
            } else false
        } ?: false
    }

    /**
     * Get the already existing file.
     *
     * @param fRoot The root directory to be used.
     * @return The <code>File</code> instance, if the file exists or <code>null</code> otherwise.
     */
    fun getExistingFile(fRoot: File): File? {
        // resolveFile may create the file, so after this call the file may already exist on disk.
        val file = resolveFile(fRoot)
        return if (file?.exists() == true) file else null
    }

    /**
     * Get or create the file if needed.
     *
     * @param fRoot The root directory to be used.
     * @return The <code>File</code> instance if <code>relativePath</code> is valid - <code>null</code> otherwise.
     */
    fun resolveFile(fRoot: File): File? {
        relativePath ?: return null

        // The file is resolved once; later calls with a different fRoot still return the first
        // file.
        if (cachedFile == null) {
            cachedFile = FileUtils.getOrCreateFile(fRoot, relativePath, true)
        }
        return cachedFile
    }

    val cacheKey: String?
        get() {
            if (!layer.isEnabled) {
                return null
            }

            // Computed lazily and kept; a null key from the layer is asked for again on each
            // access.
            if (cachedKey == null) {
                cachedKey = layer.getTileKey(wrappedX, wrappedY, zoom)
            }
            return cachedKey
        }

    override fun toString(): String {
        // Shows the unwrapped coordinates as passed in, not the wrapped ones used for names and
        // paths.
        return "$tileX / $tileY / $zoom"
    }


}
