/*
 * Lets a MapView be started from a GeoPoint2, whose latitude and longitude are passed on to init.
 */
package com.miberen.mapapp

import android.content.Context
import geo2.GeoPoint2
import java.io.File

fun MapView.initAt(ctx: Context, cacheRoot: File, tiledMapLayer: TiledMapLayer?, callback: TileMapViewCallback,
                          startPoint: GeoPoint2, zoomLevel: Int) {

    init(ctx, cacheRoot, tiledMapLayer, callback, startPoint.latitude, startPoint.longitude, zoomLevel)
}
