/*
 * Lays out three child views in a row and forwards their clicks to one listener. The minus and
 * plus buttons call onZoomOut and onZoomIn, and the level text calls onZoomLevelClicked. A long
 * press on the level text asks onZoomLevelLongClicked whether it consumed the press. The owner
 * pushes state back through setZoomLevel and the two enable setters.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Zoom controls of the small map views: a zoom-out button, the zoom level and a zoom-in button. */
class SMZoomControls(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    /** Told when one of the controls is clicked. */
    interface OnZoomClickListener {
        fun onZoomLevelClicked()
        fun onZoomIn()
        fun onZoomOut()
        fun onZoomLevelLongClicked(): Boolean
    }

    private val btZoomOut = Button(ctx).apply { text = "\u2212" }
    private val tvZoomLevel = TextView(ctx).apply { gravity = Gravity.CENTER }
    private val btZoomIn = Button(ctx).apply { text = "+" }

    private var listener: OnZoomClickListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(btZoomOut)
        addView(tvZoomLevel)
        addView(btZoomIn)
        btZoomOut.setOnClickListener { listener?.onZoomOut() }
        btZoomIn.setOnClickListener { listener?.onZoomIn() }
        tvZoomLevel.setOnClickListener { listener?.onZoomLevelClicked() }
        // With no listener the long press is reported as not consumed.
        tvZoomLevel.setOnLongClickListener { listener?.onZoomLevelLongClicked() ?: false }
    }

    fun setOnZoomClickListener(l: OnZoomClickListener?) {
        listener = l
    }

    fun setIsZoomInEnabled(enabled: Boolean) {
        // Only the button's state changes here; a disabled button delivers no clicks, so the
        // listener is not called for it.
        btZoomIn.isEnabled = enabled
    }

    fun setIsZoomOutEnabled(enabled: Boolean) {
        btZoomOut.isEnabled = enabled
    }

    /** Shows [zoom] between the buttons. */
    fun setZoomLevel(zoom: Int) {
        tvZoomLevel.text = zoom.toString()
    }
}
