/*
 * Builds new Paint objects on each call from the primary colour and stroke width resources, so
 * callers may change them freely. The halo starts from the line paint; the fill takes only the RGB
 * of the primary colour.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/** The paints of measured paths and areas drawn on the map, in the app's primary colour. */
object ThemeColors {

    /** The line of a measured path or the outline of an area. */
    fun linePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(ctx, R.color.primary)
        strokeWidth = ctx.resources.getDimension(R.dimen.overlay_stroke_width)
    }

    /** A light, twice as wide line drawn under [linePaint] so it stands out on any map. */
    fun haloPaint(ctx: Context): Paint = linePaint(ctx).apply {
        color = Color.parseColor("#ccffffff")
        // The width is doubled after copying, so the halo stays proportional to the resource
        // width: a 3 px line gets a 6 px halo, 1.5 px on each side.
        strokeWidth *= 2f
    }

    /** The fill of a measured area: the line colour, mostly transparent. */
    fun fillPaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        val c = ContextCompat.getColor(ctx, R.color.primary)
        // An alpha of 0x40 is 64 of 255, about a quarter opaque; the resource colour's own alpha
        // is dropped.
        color = Color.argb(0x40, Color.red(c), Color.green(c), Color.blue(c))
    }
}
