/*
 * Base for preferences that show a track style as their icon. The stored color and line width are
 * loaded first, then a preview icon is drawn off the main thread and set back on it. Subclasses
 * supply the drawing through createStyleRenderer and can read the loaded values via getColor and
 * getLineWidth.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.TrackStylePrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.MapOverlay2

abstract class BaseStyleDialogPreference(
    ctx: Context,
    private val colorPreferenceKey: String,
    private val lineWidthPreferenceKey: String,
    attr: AttributeSet?
) : DialogPreference(ctx, attr) {

    private val resources: Resources = ctx.resources
    private val previewSize: Int = resources.getDimensionPixelSize(DimenResIds.stylePreviewSize)
    /**
     * Both defaults here are replaced in init by the stored values or by the TrackStylePrefs
     * defaults.
     */
    private var lineWidth = resources.getDimension(DimenResIds.defaultLineWidth)
    private var color = 0xff000000.toInt()

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val settingsStore = TrackStylePrefs.getInstance(ctx)

    protected abstract fun createStyleRenderer(): MapOverlay2

    init {
        // This order matters: values are loaded before the render starts, so the renderer sees the
        // stored style.
        loadPreferences()
        loadIconAsync()
    }

    private fun loadIconAsync() {
        CoroutineScope(Dispatchers.Main).launch {
            val icon = withContext(Dispatchers.Default) {
                val bm = createBitmap(previewSize, previewSize)
                bm.applyCanvas {
                    // It passes an eighth of the preview size, for example 8 for a 64-pixel
                    // preview.
                    StylePreviewView.drawCheckerboard(this, previewSize, previewSize, previewSize / 8)

                    // The renderer is built on the Default dispatcher inside the background block,
                    // so implementations must not need the main thread.
                    val renderer = createStyleRenderer()
                    renderer.drawOnto(this)
                }
                BitmapDrawable(styleResources, bm)
            }
            this@BaseStyleDialogPreference.icon = icon
        }
    }

    private fun loadPreferences() {
        // The casts throw ClassCastException if a registered default is not an Int or a Float.
        color = prefs.getInt(colorPreferenceKey, settingsStore.getDefault(colorPreferenceKey) as Int)
        lineWidth = prefs.getFloat(lineWidthPreferenceKey, settingsStore.getDefault(lineWidthPreferenceKey) as Float)
    }

    protected fun getColor() = color

    protected fun getLineWidth() = lineWidth

    protected val styleResources: Resources
        get() = resources
}
