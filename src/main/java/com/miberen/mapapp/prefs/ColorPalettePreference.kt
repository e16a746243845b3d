/*
 * Shows the stored color as a round, outlined icon on a preference. updateColor reads the color
 * saved under this preference's key, with red as the fallback. It writes that color into the fill
 * paint, then draws the icon in the background and sets it on the main thread. Call updateColor
 * again after the stored color changes.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.DimenResIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ColorRes
import res.DimenRes

class ColorPalettePreference(ctx: Context, attr: AttributeSet? = null) :
    DialogPreference(ctx, attr) {

    private val resources: Resources = ctx.resources
    private val size = resources.getDimensionPixelSize(DimenResIds.colorIconSize)
    /**
     * The circle fills the bitmap, so a 48-pixel icon has a radius of 24.
     */
    private val radius = size / 2f

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.RED
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenRes.stroke_width)
        color = ContextCompat.getColor(ctx, ColorRes.outline)
    }

    init {
        updateColor()
    }

    private fun loadIconAsync() {
        CoroutineScope(Dispatchers.Main).launch {
            val icon = withContext(Dispatchers.Default) {
                val bm = createBitmap(size, size)
                bm.applyCanvas {
                    drawCircle(radius, radius, radius, fillPaint)
                    // A stroke straddles its path. With a radius of 24 and a stroke width of 2,
                    // the path radius is 22 and the outer edge is at 23, so the outline stays
                    // inside the bitmap.
                    drawCircle(radius, radius, radius - strokePaint.strokeWidth, strokePaint)
                }
                BitmapDrawable(resources, bm)
            }
            this@ColorPalettePreference.icon = icon
        }
    }

    fun updateColor() {
        // Each call starts a new render with the current fill color.
        fillPaint.color = prefs.getInt(key, Color.RED)
        loadIconAsync()
    }
}
