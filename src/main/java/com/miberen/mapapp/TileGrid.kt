package com.miberen.mapapp

/**
 * Helper class to handle the tile grid.
 */
class TileGrid {

    class Tile(var tx: Long = 0L, var ty: Long = 0L, var zoom: Int = 0, ) {

        override fun equals(other: Any?): Boolean {
            return if (other is Tile) {
                other.tx == tx && other.ty == ty && other.zoom == zoom
            } else super.equals(other)
        }

        override fun hashCode(): Int {
            var result = tx.hashCode()
            result = 31 * result + ty.hashCode()
            result = 31 * result + zoom
            return result
        }

        override fun toString(): String {
            return "tx: $tx, ty: $ty, z: $zoom"
        }
    }

    /**
     * Get the 4 sub-tiles of a tile
     *
     * @param tx x coordinate on the tile grid
     * @param ty y coordinate on the tile grid
     * @param zoom the zoom level
     * @param reuse optional array to put the result in.
     * @return the array (must have 4 child-tiles) of the tiles.
     * @throws IllegalArgumentException thrown if the optional last parameter has less then 4 child-tiles.
     */
    fun subdivide(tx: Long, ty: Long, zoom: Int, reuse: Array<Tile>?): Array<Tile> {
        if (reuse != null && reuse.size < 4) {
            throw IllegalArgumentException("a tile has 4 children!")
        }

        // A given array is overwritten in place and returned, so callers can reuse it across calls
        // without allocating; only its first four entries are touched.
        val result = reuse ?: arrayOf(Tile(), Tile(), Tile(), Tile())
        // All four children sit one zoom level below the parent, e.g. zoom 3 gives children at
        // zoom 4.
        result[3].zoom = zoom + 1
        result[2].zoom = result[3].zoom
        result[1].zoom = result[2].zoom
        result[0].zoom = result[1].zoom

        // top row
        result[0].tx = 2 * tx
        // Child coordinates double the parent's: tile (5, 7) yields (10, 14), (11, 14), (10, 15)
        // and (11, 15), ordered left to right, top row first.
        result[0].ty = 2 * ty

        result[1].tx = 2 * tx + 1
        result[1].ty = 2 * ty

        // bottom row
        result[2].tx = 2 * tx
        result[2].ty = 2 * ty + 1

        result[3].tx = 2 * tx + 1
        result[3].ty = 2 * ty + 1

        return result
    }

    /**
     * Returns the parent tile for a given tile. If zoom level of the give tile is lower or equal to
     * 0 - thus it has no parent - this will return false.
     *
     * @return true if there is a parent tile and - false if not.
     */
    fun parentTile(tx: Long, ty: Long, zoom: Int, reuse: Tile): Boolean {
        return if (zoom > 0) {
            // Integer division maps both children of a pair onto the same parent, e.g. tx 10 and
            // 11 both give 5.
            reuse.tx = tx / 2
            reuse.ty = ty / 2
            reuse.zoom = zoom - 1
            return true
        } else false
    }

    /**
     * Finds out to which quadrant the given sub-tiles coordinates belongs to.
     *
     * @return true if a quadrant can be supplied, false otherwise.
     */
    fun quadrantOf(quadrantTX: Long, quadrantTY: Long, reuse: IntArray): Boolean {
        // The remainder gives the position inside the parent, 0 for left or top and 1 for right or
        // bottom; a negative coordinate would yield -1.
        reuse[0] = (quadrantTX % 2).toInt()
        reuse[1] = (quadrantTY % 2).toInt()
        return true
    }
}
