/*
 * Wraps an MBTiles file opened at construction. If opening throws, getType reports the exception
 * message and every other getter returns its fallback value.
 */
package com.miberen.mapapp

import geo2.BoundingBox
import java.io.File
import mbtiles.MbTilesDatabase

class MbTilesTileSource(mbTilesFile: File) : BaseItem() {

    private var database: MbTilesDatabase? = null

    private var status: MapFileFormat.FormatOption

    init {
        // On success the status is a default FormatOption; on any exception it carries false and
        // the exception message.
        status = try {
            database = MbTilesDatabase(mbTilesFile)
            MapFileFormat.FormatOption()
        }
        catch (e: Exception) {
            MapFileFormat.FormatOption(false, e.message)
        }
    }

    /**
     * Id and color both come from the source id; both are -1 when no database was opened.
     */
    override fun getId(): Int = database?.getSourceId() ?: -1

    override fun getLocation(): BoundingBox = database?.getBounds() ?: BoundingBox.world

    override fun getLabel(): String? = database?.getName()

    override fun getIconRes(): Int = database?.getDefaultIcon() ?: -1

    override fun getColor(): Int = database?.getSourceId() ?: -1

    override fun getType(): MapFileFormat.FormatOption = status
}
