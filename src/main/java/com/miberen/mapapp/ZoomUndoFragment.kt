/*
 * Shows sliders for the map's zoom level and, when the map enables feature 1, its base scale,
 * pushing each user move to the hosting TileMapActivity and redrawing the map view. onCreate
 * records the undo target, onCreateView binds the lateinit views, and onActivityCreated wires
 * listeners that depend on both, so this lifecycle order is required. The undo button fades in
 * after a drag and restores the recorded values. The toolbar and zoom controls are hidden while
 * the view exists, and the static viewCreated flag reports whether it does.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.ViewAnimations
import com.miberen.mapapp.ui.SeekBarScale

/**
 * Fragment showing an "Undo"-button as well as a slider to set the base scale and zoom-level.
 */
class ZoomUndoFragment : Fragment() {

    companion object {
        /**
         * Kept in the companion, so it is shared by all instances: creating any panel's view sets
         * it and destroying any clears it.
         */
        private var viewCreated = false

        fun isViewCreated(): Boolean {
            return viewCreated
        }
    }

    /**
     * Zoom and base scale to return to on undo; set only in onCreate and never updated by slider
     * moves.
     */
    private class UndoState(val zoom: Int, val scale: Float)

    private var undoState: UndoState? = null
    private var zoomController: SeekBarScale.SeekBarBinding? = null
    private var scaleController: SeekBarScale.SeekBarBinding? = null

    /**
     * Base scale the scale slider starts from, taken from the map or from the saved bundle in
     * onCreate.
     */
    private var baseScale: Float = 0F

    private lateinit var undoButton: ImageButton

    private lateinit var zoomMin: TextView
    private lateinit var zoomMax: TextView
    private lateinit var zoomValTV: TextView
    private lateinit var zoomSB: SeekBar

    private lateinit var scaleContainer: View
    private lateinit var scaleMin: TextView
    private lateinit var scaleMax: TextView
    private lateinit var scaleValTV: TextView
    private lateinit var scaleSB: SeekBar

    private var minZoomLevel = 0
    private var maxZoomLevel = 0

    /**
     * True while the undo button is shown, so a later drag does not fade it in again; cleared
     * after an undo.
     */
    private var undoArmed = false

    private fun enableUndoButton() {
        if (!undoArmed) {
            ViewAnimations.fadeIn(activity, undoButton)
            undoArmed = true
        }
    }

    /**
     * Set the scale-TextView's text.
     */
    private fun setScaleText(scale: Float) {
        scaleValTV.text = "${scale}x"
    }

    @Suppress("ConstantConditionIf")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity as TileMapActivity
        activity.hideToolbar()
        activity.showZoomControlsHint()
        activity.showNorthUpButton()
        activity.hideZoomControlsIfVisible()

        val mapView = activity.mapView

        // On first creation the bounds come from the current tile layer, or 0 and 0 without one;
        // after recreation the saved bounds are reused.
        if (savedInstanceState == null) {
            val layer = mapView.tiledMapLayer
            minZoomLevel = layer?.minZoomLevel ?: 0
            maxZoomLevel = layer?.maxZoomLevel ?: 0
        } else {
            minZoomLevel = savedInstanceState.getInt("zoom_min")
            maxZoomLevel = savedInstanceState.getInt("zoom_max")
        }

        zoomController = SeekBarScale.bind(zoomSB, minZoomLevel.toFloat(), maxZoomLevel.toFloat(), 1F, mapView.zoomLevel.toFloat())
        zoomSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    zoomController?.value?.toInt()?.also {
                        // Levels below uniqueTileZoomLevel are ignored: if it is 5 and the slider
                        // reads 3, neither the label nor the map changes, though the thumb stays
                        // at 3.
                        if (it >= mapView.uniqueTileZoomLevel) {
                            zoomValTV.text = it.toString()
                            activity.setZoomLevel(it)
                            mapView.invalidate()
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Arming undo on release rather than on each progress step fades the button in once
            // per drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                enableUndoButton()
            }

        })
        zoomMin.text = minZoomLevel.toString()
        zoomMax.text = maxZoomLevel.toString()
        zoomValTV.text = mapView.zoomLevel.toString()

        // Without feature 1 the scale row is hidden and scaleController stays null; the undo
        // handler checks the same flag before using it.
        val showScaleCtrls = mapView.isFeatureEnabled(1)
        scaleContainer.visibility = if (showScaleCtrls) View.VISIBLE else View.GONE
        if (showScaleCtrls) {
            scaleMin.text = "1.0"
            scaleMax.text = "4.0"
            setScaleText(baseScale)
            // The bounds 1 and 4 match the labels set just above.
            scaleController = SeekBarScale.bind(scaleSB, 1F, 4F, 0.1F, baseScale)
            scaleSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        scaleController?.value?.also {
                            setScaleText(it)
                            activity.setBaseScale(it)
                            mapView.invalidate()
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    enableUndoButton()
                }

            })
        }

        // Restores the sliders, their labels and the map to undoState, then hides the button;
        // repeated undos always return to the values recorded in onCreate.
        undoButton.setOnClickListener { _ ->
            if (undoState != null) {
                zoomController!!.also { cb ->
                    cb.setValue(undoState!!.zoom.toFloat())
                    zoomValTV.text = undoState!!.zoom.toString()
                }

                if (showScaleCtrls) {
                    scaleController!!.also { cb ->
                        cb.setValue(undoState!!.scale)
                        setScaleText(undoState!!.scale)
                    }
                }

                // The slider listeners skip changes not made by the user, so the activity is given
                // the restored values directly.
                activity.setZoomLevel(undoState!!.zoom)
                if (showScaleCtrls) activity.setBaseScale(undoState!!.scale)

                ViewAnimations.fadeOut(this@ZoomUndoFragment.activity, undoButton)
                undoArmed = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh fragment reads the live map; after recreation the map may already reflect
        // slider moves, so the saved undo values are used instead.
        if (savedInstanceState == null) {
            val activity = activity as TileMapActivity
            activity.mapView.also {
                undoState = UndoState(it.zoomLevel, it.baseScale)
                baseScale = it.baseScale
            }
        } else {
            undoState =
                UndoState(savedInstanceState.getInt("bkey.zoomundo.zoom"), savedInstanceState.getFloat("bkey.zoomundo.scale"))
            baseScale = savedInstanceState.getFloat("bkey.scale")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ll = inflater.inflate(R.layout.frag_zoom_undo, container, false)

        zoomMin = ll.findViewById(R.id.tv_zoom_min)
        zoomMax = ll.findViewById(R.id.tv_zoom_max)
        zoomValTV = ll.findViewById(R.id.tv_zoom_val)
        zoomSB = ll.findViewById(R.id.sb_zoom)

        scaleContainer = ll.findViewById(R.id.scale_container)
        scaleMin = ll.findViewById(R.id.tv_scale_min)
        scaleMax = ll.findViewById(R.id.tv_scale_max)
        scaleValTV = ll.findViewById(R.id.tv_scale_val)
        scaleSB = ll.findViewById(R.id.sb_scale)

        // Removing the fragment runs onDestroyView, which brings the toolbar and zoom controls
        // back.
        ll.findViewById<ImageButton>(R.id.bt_close).setOnClickListener { _ ->
            parentFragmentManager.beginTransaction().remove(this).commit()
        }

        undoButton = ll.findViewById(R.id.bt_undo)

        // Full width and wrapped height, with the margin on the left, top and right only.
        val margin = resources.getDimensionPixelSize(R.dimen.fragment_margin)
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(margin, margin, margin, 0)
        ll.layoutParams = lp

        viewCreated = true

        return ll
    }

    /**
     * Reverses the hiding done in onActivityCreated and clears the shared flag.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
        val activity = activity as TileMapActivity
        activity.showToolbar()
        activity.showZoomControls()
        activity.showNorthUpTooltip()
        activity.hideMapDatafields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The undo values and base scale are written only when undoState exists; the zoom bounds
        // are always saved for onActivityCreated.
        undoState?.apply {
            outState.putInt("bkey.zoomundo.zoom", zoom)
            outState.putFloat("bkey.zoomundo.scale", scale)
            outState.putFloat("bkey.scale", baseScale)
        }
        outState.putInt("zoom_min", minZoomLevel)
        outState.putInt("zoom_max", maxZoomLevel)
    }
}
