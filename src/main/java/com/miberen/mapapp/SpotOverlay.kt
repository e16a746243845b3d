/*
 * Overlay that renders a square snapshot of selected map overlay types into a bitmap and shows it
 * in an optional ImageView. The bitmap is created on the first draw, reused on later draws and
 * recycled on release. Without an attached view, draw and setVisible do nothing.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.overlay.LocationOverlay
import app.overlay.MapOverlay2
import app.overlay.NorthArrowOverlay
import app.overlay.ScaleBarOverlay

/**
 * Тип накладки на карту: отображает спот карты в ImageView
 */
abstract class SpotOverlay(ctx: Context, spotView: ImageView?) : MapOverlay2() {

    private var bitmap: Bitmap? = null
    private var spotVisible: Boolean = false
    private val bitmapWidth: Int
    private val bitmapHeight: Int

    var context: Context = ctx
    private var spotView: ImageView? = spotView

    init {
        bitmapWidth = ctx.resources.getDimensionPixelSize(DimenResIds.spotSize)
        // Height copies width, so the bitmap is always square.
        bitmapHeight = bitmapWidth
    }

    companion object {
        private val SUPPORTED_TYPES = listOf(LocationOverlay::class.java, ScaleBarOverlay::class.java, NorthArrowOverlay::class.java)
    }

    override fun onRelease() {
        bitmap?.apply {
            // The field is cleared only after recycling, so the next draw allocates a fresh
            // bitmap.
            if (!isRecycled) {
                recycle()
                bitmap = null
            }
        }
    }

    override fun setVisible(visible: Boolean) {
        spotView?.apply {
            // spotVisible is updated only when a view is attached.
            spotVisible = visible
            setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Рисует накладки типов из [SUPPORTED_TYPES] в битмап и показывает его в [SpotOverlay.spotView].
     */
    fun draw(mapView: MapView, mapX: Int, mapY: Int) {
        spotView?.apply {

            if (bitmap == null)
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

            bitmap?.apply {
                mapView.drawBitmapOverlay(this, mapX, mapY, mapView.baseScale, SUPPORTED_TYPES)
                setImageBitmap(bitmap)
            }

        }
    }

    fun attachSpotView(spotView: ImageView) {
        this.spotView = spotView
    }
}
