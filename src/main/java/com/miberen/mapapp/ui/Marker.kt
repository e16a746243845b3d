/*
 * Keeps a marker's anchor point, its visibility and a text label that is horizontally centered and
 * bottom-aligned with an arrow; showAt moves the anchor, makes the marker visible and sets the
 * label text in one call.
 */
package com.miberen.mapapp.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenResIds
import res.ColorRes
import res.DimenRes

class Marker(ctx: Context, private var anchorX: Float, private var anchorY: Float) {

    private var visible: Boolean = false

    private val label: TextLabel
    private var labelOffset: Float

    val isVisible: Boolean
        get() = visible

    init {
        // Marker label
        val res = ctx.resources
        val textSize = res.getDimension(DimenRes.markerTextSize)
        val textPadding = res.getDimension(DimenRes.markerTextPadding)
        label = TextLabel(ctx, null, textSize,
                ContextCompat.getColor(ctx, ColorRes.markerLabelText),
                ContextCompat.getColor(ctx, ColorRes.markerLabelBackground),
                HorizontalAlign.CENTER, VerticalAlign.BOTTOM, textPadding)
        // The arrow length is handed to the label first and then extended: labelOffset becomes
        // arrow length plus text size plus padding, so 8 + 14 + 4 = 26.
        labelOffset = res.getDimension(DimenResIds.markerArrowLength)
        label.setArrowLength(labelOffset)
        labelOffset += textSize + textPadding
    }

    fun getAnchorX(): Float {
        return anchorX
    }

    fun getAnchorY(): Float {
        return anchorY
    }

    fun showAt(x: Float, y: Float, label: String) {
        anchorX = x
        anchorY = y
        visible = true
        this.label.text = label
    }

    fun setVisible(isVisible: Boolean) {
        this.visible = isVisible
    }

    fun getLabel(): TextLabel {
        return label
    }

    fun getLabelOffset(): Float {
        return labelOffset
    }
}
