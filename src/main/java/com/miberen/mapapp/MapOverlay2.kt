/*
 * An overlay built on LineOverlayBase that takes its description from a string resource and draws
 * nothing in onDraw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import overlays.R as OverlaysR
import app.overlay.MapOverlay2 as Renderer

class MapOverlay2(ctx: Context) : LineOverlayBase(ctx) {

    override fun getDescription(ctx: Context) = ctx.getString(OverlaysR.string.map_overlay2_desc)

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: Renderer.DrawTarget, matrix: Matrix?) {

    }
}
