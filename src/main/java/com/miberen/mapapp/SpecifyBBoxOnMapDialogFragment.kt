/*
 * Shows a map in a dialog so the user can drag a selection box and return its geographic bounds.
 * onCreate reads the request key and onCreateView wires up the views. onActivityCreated then
 * fetches the tile source asynchronously, and when it is ready the map view is initialised. The
 * map's onViewReady callback creates the overlay and sets mapInitialized, and only after that does
 * the touch listener pass events to the overlay. The Set button hands the bounds to the activity,
 * the target fragment, or a fragment result, in that order of preference, and then closes the
 * dialog.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.geo.DeviceUtils
import app.overlay.SelectionBoxOverlay
import com.miberen.mapapp.ui.SMZoomControls
import androidx.fragment.app.DialogFragment
import geo2.BoundingBox
import projection.TileProjection

class SpecifyBBoxOnMapDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreateView. The tile-source callbacks started in onActivityCreated assume it
     * is already set.
     */
    private lateinit var mapView: ScreenTileMapView2

    private lateinit var zoomCtrls: SMZoomControls

    private lateinit var tvText: TextView

    private lateinit var progressContainer: View

    private lateinit var cbShowBBoxOverlay: CheckBox

    private lateinit var btSet: Button

    /**
     * Guards touch forwarding: onMapTouch dereferences bboxOverlay with !!, and bboxOverlay is
     * only assigned in onViewReady.
     */
    private var mapInitialized = false

    /**
     * Stays null until the map reports it is ready. It also stays null if the tile source fails,
     * and then the Set button delivers nothing but still closes the dialog.
     */
    private var bboxOverlay: SelectionBoxOverlay? = null

    private var requestKey: String? = null

    /**
     * Returns without changes when no tile layer exists yet. For example, at level 18 with a layer
     * maximum of 18, zoom-in is disabled while zoom-out stays enabled if the minimum is lower.
     */
    private fun updateZoomControls(i: Int) {
        val tl = mapView.tiledMapLayer ?: return
        zoomCtrls.setIsZoomInEnabled(i < tl.maxZoomLevel)
        zoomCtrls.setIsZoomOutEnabled(i > tl.minZoomLevel)
        zoomCtrls.setZoomLevel(i)
    }

    /**
     * On error, hides the progress view and shows the message, so the map is never initialised. On
     * ready, initialises the map only while the activity is still usable, and hides the progress
     * view in both cases.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = requireContext()
        val appDir = AppHelper.getDataRootDir(ctx)
        val tcInfo = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        tcInfo.fetchTileSource(
            ctx,
            object : TiledMapLayer.LayerCallback {
                override fun onLayerError(
                    tcInfo: TiledMapLayer,
                    errCode: TiledMapLayer.LayerCallback.ErrorCode, message: String?
                ) {
                    progressContainer.visibility = View.GONE
                    tvText.text = message
                    tvText.visibility = View.VISIBLE
                }

                override fun onLayerReady(tcInfo: TiledMapLayer, message: String?) {
                    val act = this@SpecifyBBoxOnMapDialogFragment.activity
                    if (act != null && DeviceUtils.isActivityUsable(act)) {
                        mapView.init(act, appDir, tcInfo, mapViewCallback, 1.0, 1.0, 2)
                    }
                    progressContainer.visibility = View.GONE
                }
            })
    }

    /**
     * Most callbacks do nothing. Only onViewReady, onZoomChanged and onMapTouch act, and
     * onMapTouch is called from the view's touch listener.
     */
    private val mapViewCallback = object : TileMapViewCallback {
        fun onLongPress(event: MotionEvent) {
        }

        override fun onScale(zoom: Float) {
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return false
        }

        // 0xff3333cc does not fit in a signed Int literal, so it needs toInt(), while 0x66000000
        // already fits.
        override fun onViewReady() {
            val r = resources
            // initialize the bbox-overlay
            bboxOverlay = SelectionBoxOverlay(
                r.getDimensionPixelSize(DimenResIds.bboxHandleSize),
                0x66000000,
                0xff3333cc.toInt(),
                r.getDimension(DimenResIds.bboxStrokeWidth)
            )
            mapView.addOverlay(bboxOverlay!!)

            mapInitialized = true
        }

        override fun onZoomChanged(zoomLvl: Int) {
            updateZoomControls(zoomLvl)
        }

        fun onMapTouch(event: MotionEvent): Boolean {
            // A hidden overlay returns false, so the map handles the gesture itself.
            return if (bboxOverlay!!.isVisible()) {
                bboxOverlay!!.onTouchEvent(event, mapView)
            } else {
                false
            }
        }

        override fun onTileUpdate(newProjection: TileProjection) {
        }

        fun onMapMoved(dx: Float, dy: Float): Boolean {
            return false
        }

        override fun onRotate(newOrientation: Float) {
        }

        // the map view's own touch events reach onMapTouch through its touch listener (onCreateView)
        override fun onMapTouchEvent(msEvent: MotionEvent) {}

        override fun onFling(e: MotionEvent): Boolean = false

        override fun onTouchAt(x: Float, y: Float): Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // reqKey names the fragment result used when no callback receiver is found.
        arguments?.let {
            requestKey = it.getString("reqKey")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // Runs on the dialog that super has just created, before the fragment sets its content.
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(LayoutIds.specifyBBoxOnMap, container, false)

        mapView = v.findViewById(ResourceIds.mapview)
        mapView.setShowZoomAnimation(false)
        // Returning true consumes the event. Before the map is ready, events go straight to the
        // map view.
        mapView.setOnTouchListener { _, ev -> mapInitialized && mapViewCallback.onMapTouch(ev) }

        zoomCtrls = v.findViewById(ResourceIds.zoomControls)

        tvText = v.findViewById(ResourceIds.tvText)
        progressContainer = v.findViewById(ResourceIds.progressContainer)

        btSet = v.findViewById(ResourceIds.btSet)
        // The bounds go to the first receiver found: the activity, then the target fragment, then
        // a fragment result under requestKey with the key "bbox". Without any receiver the bounds
        // are dropped, and the dialog closes in every case.
        btSet.setOnClickListener {
            val geoBounds = bboxOverlay?.getGeoBounds()
            if (geoBounds != null) {
                if (activity is SpecifyBBoxCallback) {
                    (activity as SpecifyBBoxCallback).onBoundingBoxSelected(geoBounds)
                } else if (targetFragment != null && targetFragment is SpecifyBBoxCallback) {
                    (targetFragment as SpecifyBBoxCallback).onBoundingBoxSelected(geoBounds)
                } else {
                    if (requestKey != null) {
                        parentFragmentManager.setFragmentResult(
                            requestKey!!, Bundle().apply {
                                putParcelable("bbox", geoBounds)
                            })
                    }
                }
            }
            dismiss()
        }

        cbShowBBoxOverlay = v.findViewById(ResourceIds.cbShowBBoxOverlay)
        // The Set button is enabled only while the box is shown.
        cbShowBBoxOverlay.setOnCheckedChangeListener { _, isChecked ->
            btSet.isEnabled = isChecked
            bboxOverlay?.setVisible(isChecked)
            mapView.release()
        }

        zoomCtrls.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
            override fun onZoomLevelClicked() {
            }

            override fun onZoomIn() {
                // The controls are refreshed only when zoomIn reports that the level actually
                // changed; onZoomOut works the same way.
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.zoomLevel)
                }
            }

            override fun onZoomOut() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.zoomLevel)
                }
            }

            override fun onZoomLevelLongClicked(): Boolean {
                return false
            }
        })

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Frees the map view and its tile cache together with the view, since onCreateView builds
        // a new map view next time.
        mapView.dispose()
        mapView.clearTileCache()
    }

    /**
     * Implemented by the activity or target fragment that wants the chosen bounds directly.
     */
    interface SpecifyBBoxCallback {

        fun onBoundingBoxSelected(bbox: BoundingBox)
    }

    companion object
}
