/*
 * Recreates a tiled map layer for a bulk download. It prefers the layer stored in LayerDatabase
 * under the download's tcId.
 */
package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase

object TiledMapLayerFactory {

    fun createLayer(ctx: Context, blkDlInfo: BulkDownloadStore.BulkDownload): TiledMapLayer? {
        val layer = LayerDatabase.getInstance(ctx).loadLayer(ctx, blkDlInfo.tcId)
        if (layer != null) return layer

        // With no stored layer and no class name, it returns null; Class.forName throws if the
        // name cannot be resolved.
        val className = blkDlInfo.tcClassName ?: return null
        val c = Class.forName(className) as Class<TiledMapLayer>
        return MapAppSpecificsProvider.getSpecifics(ctx).createLayerInstance(c)
    }
}
