/*
 * Renders a marker image. It picks one of several tile drawables by the quadrant of the globe the
 * coordinates fall into, copies it onto a new ARGB bitmap, and draws a dashed crosshair and a
 * solid circle at the projected point. pickSpecFor chooses the tile and its anchors, toPixelX and
 * toPixelY turn the coordinates into bitmap pixels through TileMath, and renderMarker ties these
 * together. The paints and the radius are set up once in init.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import markers.MarkerDrawables
import res.DimenRes
import kotlin.math.roundToInt

/**
 * Handles choosing the appropriate map image (based on the location) and renders it together with
 * a crosshair marking the location to a bitmap.
 *
 */
class CrosshairRenderer constructor(
    private val context: Context
) {
    private val circlePaint = Paint()
    private val linePaint = Paint()

    private val showLines = true
    private val showCircle = true

    private val radius: Float

    private val projection = TileMath()

    /**
     * Describes one tile drawable: its resource, the pixel size and orientation passed to the
     * projection, and anchor offsets counted in whole tile sizes that are subtracted from the
     * projected position.
     */
    private class CrosshairSpec(val resId: Int, val size: Int, val orientation: Int, val anchorX: Int, val anchorY: Int)

    init {
        with(circlePaint) {
            style = Paint.Style.STROKE
            color = Color.parseColor("#ff44bb44")
            strokeWidth = context.resources.getDimension(DimenResIds.crosshairStrokeWidth)
            isAntiAlias = true
        }

        with(linePaint) {
            style = Paint.Style.STROKE
            color = Color.parseColor("#9933cc33")
            isAntiAlias = true
            strokeWidth = context.resources.getDimension(DimenResIds.crosshairStrokeWidth)

            // Dash and gap share the same length, so the line alternates equal drawn and empty
            // stretches, starting with a drawn dash at phase 0.
            val dash = context.resources.getDimension(DimenRes.dashLength)
            pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0f)
        }

        // Read once here, the radius sets both the circle size and the gap the lines leave around
        // the cross point.
        radius = context.resources.getDimension(DimenRes.crosshairRadius)
    }

    /**
     * Projects, rounds, then shifts left by anchorX tiles. For example, a north-east spec (anchorX
     * 1, size 64) turns a projected 100.4 into 100 - 64 = 36.
     */
    private fun toPixelX(spec: CrosshairSpec, lon: Double): Int {
        val px = projection.lonToPixelX(lon, spec.orientation, spec.size)
        return px.roundToInt() - spec.anchorX * spec.size
    }

    /**
     * Same as toPixelX for the vertical axis, so south specs (anchorY 1) move the point up by 64
     * pixels.
     */
    private fun toPixelY(spec: CrosshairSpec, lat: Double): Int {
        val py = projection.latToPixelY(lat, spec.orientation, spec.size)
        return py.roundToInt() - spec.anchorY * spec.size
    }

    /**
     * All ranges are open at both ends. A point with |lat| or |lon| of 25 or less, or lying
     * exactly on ±90 or ±180, falls through to the world tile with orientation 0 and no shift. For
     * example, lat 50, lon 100 gives the north-east tile, while lat 10, lon 100 gives the world
     * tile.
     */
    private fun pickSpecFor(lat: Double, lon: Double): CrosshairSpec {
        val size = 64

        if (lat < 90 && lat > 25) {
            //North
            if (lon < 180 && lon > 25) {
                //East
                return CrosshairSpec(MarkerDrawables.tileNorthEast, size, 1, 1, 0)
            } else if (lon < -25 && lon > -180) {
                //West
                return CrosshairSpec(MarkerDrawables.tileNorthWest, size, 1, 0, 0)
            }
        } else if (lat < -25 && lat > -90) {
            //South
            if (lon < 180 && lon > 25) {
                //East
                return CrosshairSpec(MarkerDrawables.tileSouthEast, size, 1, 1, 1)
            } else if (lon < -25 && lon > -180) {
                //West
                return CrosshairSpec(MarkerDrawables.tileSouthWest, size, 1, 0, 1)
            }
        }
        //Middle
        return CrosshairSpec(MarkerDrawables.worldTile, size, 0, 0, 0)
    }

    fun renderMarker(pLatitude: Double, pLongitude: Double): Bitmap {
        val spec = pickSpecFor(pLatitude, pLongitude)
        val bi = BitmapFactory.decodeResource(context.resources, spec.resId, null)
        // The decoded drawable is copied into a new ARGB_8888 bitmap of the same size so the
        // crosshair can be painted onto it.
        val b = Bitmap.createBitmap(bi.width, bi.height, Bitmap.Config.ARGB_8888)
        val crossX = toPixelX(spec, pLongitude).toFloat()
        val crossY = toPixelY(spec, pLatitude).toFloat()
        val canvas = Canvas(b)
        canvas.drawBitmap(bi, 0f, 0f, null)
        // The source is recycled only after it has been drawn onto the canvas, since a recycled
        // bitmap can no longer be drawn.
        bi.recycle()

        // Each segment stops radius pixels short of the cross point, leaving the circle's interior
        // free. The right and bottom segments end at spec.size, not at the bitmap's width or
        // height.
        if (showLines) {
            // draw horizontal line
            canvas.drawLine(0f, crossY, crossX - radius, crossY, linePaint) // left
            canvas.drawLine(crossX + radius, crossY, spec.size.toFloat(), crossY, linePaint) // right

            // draw vertical line
            canvas.drawLine(crossX, 0f, crossX, crossY - radius, linePaint) // top
            canvas.drawLine(crossX, crossY + radius, crossX, spec.size.toFloat(), linePaint) // bottom
        }

        if (showCircle) {
            // The circle is drawn after the lines, so it is painted on top of them.
            canvas.drawCircle(crossX, crossY, radius, circlePaint)
        }

        return b
    }
}
