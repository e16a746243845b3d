/*
 * Subclasses LineOverlayBase and keeps a CrsSupport registry and a zoom level, but its onDraw
 * override has an empty body.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay2

/**
 * Overlay that currently draws nothing.
 *
 */
class ProjectionOverlay(ctx: Context, private val projectionRegistry: CrsSupport, private var zoom: Int) :
    LineOverlayBase(ctx) {


    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {

    }
}
