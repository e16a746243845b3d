/*
 * Reads map tiles from an SQLite tiles table, returning raw image bytes or a decoded Bitmap; both
 * bitmap methods delegate to the byte query.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.pow

class MbTilesReader {

    fun loadBitmap(db: SQLiteDatabase, tileColumn: Long, tileRow: Long, zoom: Int): Bitmap? {
        return queryTileBytes(db, tileColumn, tileRow, zoom)?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }
    }

    fun loadTileBitmap(db: SQLiteDatabase, tile: TileCacheEntry): Bitmap? {
        return loadBitmap(db, tile.tileX, tile.tileY, tile.zoom)
    }

    fun queryTileBytes(db: SQLiteDatabase, tileColumn: Long, tileRow: Long, zoom: Int): ByteArray? {
        // the tiles table stores the row flipped on the y axis
        val flippedRow = 2.0.pow(zoom).toLong() - tileRow - 1L

        val sel =
            "select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?"
        val selArgs = arrayOf(tileColumn.toString(), flippedRow.toString(), zoom.toString())

        // Only the first matching row is read; no match returns null, and loadBitmap then returns
        // null as well.
        db.rawQuery(sel, selArgs)?.use {
            if (it.moveToFirst()) {
                return it.getBlob(it.getColumnIndex("tile_data"))
            }
        }

        return null
    }
}
