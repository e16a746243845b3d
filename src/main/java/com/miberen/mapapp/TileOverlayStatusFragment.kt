/*
 * Shows a small status panel over a tile map that tells the user why the current tiled overlay
 * shows nothing or is still loading. A main-looper handler polls once per second. On each tick it
 * checks the map's zoom level, visible bounds and pending request count against the overlay, and
 * moves the panel among four states, fading it in or out. onCreateView builds the views and fills
 * in the title and zoom range. onActivityCreated binds the map view and overlay and starts the
 * polling loop, which onDestroy stops. Tapping the panel in a no-data state opens a dialog whose
 * action code tells the two no-data cases apart.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialog2.AlertDialogFragment
import geo2.BoundingBox
import res.ResStrings
import app.geo.DialogHelper
import app.geo.ViewAnimations
import com.miberen.mapapp.ui.AProgressbar

class TileOverlayStatusFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar

    private var mapView: MapView? = null

    private var overlay: TiledMapLayer? = null

    /**
     * Created with the fragment but idle until onActivityCreated posts the first message; set to
     * null in onDestroy after its pending messages are removed.
     */
    private var handler: Handler? = StatusHandler()

    /**
     * Starts as NOT_VISIBLE to match the GONE root view from onCreateView; updateState compares
     * against it so views are touched only on a change.
     */
    private var state = OverlayState.NOT_VISIBLE

    /**
     * Requires attachment to a TileMapActivity whose map view is a ScreenTileMapView2; otherwise
     * the casts throw.
     */
    private fun getTileMapView(): ScreenTileMapView2 {
        val tileMapActivity = activity as TileMapActivity
        return tileMapActivity.getMapView() as ScreenTileMapView2
    }

    private fun findTiledOverlay(): TiledMapLayer? {
        return getTileMapView().tiledOverlay
    }

    /**
     * For example, min 5 and max 12 give "(5 - 12)".
     */
    private fun formatZoomRange(layer: TiledMapLayer): String {
        return "(${layer.minZoomLevel} - ${layer.maxZoomLevel})"
    }

    /**
     * A null layer or a detached fragment leaves the labels and overlay unchanged; otherwise the
     * polling loop evaluates the new layer on its next tick.
     */
    fun showOverlay(layer: TiledMapLayer?) {
        val ctx = context
        if (layer != null && ctx != null) {
            tvTitle.text = layer.getLocalizedLabel(ctx)
            tvZoomLevels.text = formatZoomRange(layer)
            overlay = layer
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mapView = getTileMapView()

        // A null result keeps any overlay already set by showOverlay, and the handler keeps
        // retrying from the map view.
        val layer = findTiledOverlay()
        if (layer != null) {
            overlay = layer
        }
        // Starts the self-rescheduling poll at once; onActivityCreated runs after onCreateView, so
        // the views the handler updates already exist.
        handler?.sendEmptyMessage(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.client_tile_overlay_status_fragment, container, false)
        rootView.visibility = View.GONE
        tvTitle = rootView.findViewById(R.id.title)
        tvNote = rootView.findViewById(R.id.note)
        tvZoomLevels = rootView.findViewById(R.id.zoom_levels)
        progressbar = rootView.findViewById(R.id.progressbar)

        // The nullable cast skips the prefill instead of throwing when there is no activity.
        val view = (activity as TileMapActivity?)?.getMapView()
        view?.tiledOverlay?.also {
            tvTitle.text = it.getLocalizedLabel(requireContext())
            tvZoomLevels.text = formatZoomRange(it)
        }

        rootView.setOnClickListener {
            // Only the two no-data states react to taps; the loading and hidden states ignore
            // them.
            when (state) {
                OverlayState.NO_DATA_AT_GIVEN_ZOOM, OverlayState.NO_DATA_AT_GIVEN_BOUNDS -> {
                    val dlg = AlertDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("title", getString(R.string.overlay_no_data_title))
                    bundle.putString("msg", getString(R.string.overlay_no_data_msg))
                    bundle.putString("bt.pos.txt", getString(R.string.dialog_positive))
                    bundle.putString("bt.neg.txt", getString(R.string.dialog_negative))
                    // The action code differs between the bounds case and the zoom case, so the
                    // dialog's result handling can tell them apart.
                    bundle.putInt("action",
                            if (state == OverlayState.NO_DATA_AT_GIVEN_BOUNDS) 623476 else 623477)
                    dlg.arguments = bundle

                    DialogHelper.showDialogIfAlive(activity, dlg)
                }
                else -> {
                }
            }

        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        overlay = null
        // Removing the what-0 messages ends the loop, because handleMessage always reposts itself.
        handler?.removeMessages(0)
        handler = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the title is saved; the zoom range is rebuilt in onCreateView and the note and
        // state by the handler.
        outState.putString("title", tvTitle.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            if (it.containsKey("title")) {
                tvTitle.text = it.getString("title")
            }
        }
    }

    private inner class StatusHandler : Handler(Looper.getMainLooper()) {
        /**
         * A buffer reused on each check and filled by computeVisibleBoundingBox.
         */
        private val visibleTiles = BoundingBox()


        /**
         * True only for a PartialDefinedTiledMapLayer whose coverage does not overlap the visible
         * area; any other layer, or no overlay, counts as having data. mapView must be non-null,
         * which holds because handleMessage calls this only inside its mapView check.
         */
        private fun hasMissingData(): Boolean {
            overlay?.let { ov ->
                return if (ov is PartialDefinedTiledMapLayer) {
                    mapView!!.computeVisibleBoundingBox(visibleTiles)
                    !visibleTiles.overlaps(ov.getCoverageBounds())
                } else {
                    false
                }
            }

            return false
        }

        private fun setNoteIcon(view: TextView, drawableId: Int) {
            view.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0)
        }

        /**
         * Leaving NOT_VISIBLE fades the panel in after its views are set, while entering
         * NOT_VISIBLE only fades it out. state is assigned last so the fade-in check still reads
         * the old state.
         */
        private fun updateState(newState: OverlayState) {
            if (state != newState) {
                when (newState) {
                    OverlayState.NO_DATA_AT_GIVEN_ZOOM -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.VISIBLE
                        setNoteIcon(tvNote, R.drawable.ic_action_error)
                        tvNote.setText(R.string.overlay_no_data)
                    }
                    OverlayState.NO_DATA_AT_GIVEN_BOUNDS -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.GONE
                        setNoteIcon(tvNote, R.drawable.ic_action_error)
                        tvNote.setText(R.string.overlay_no_data)
                    }
                    OverlayState.LOADING_TILES -> {
                        progressbar.visibility = View.VISIBLE
                        tvZoomLevels.visibility = View.GONE
                        setNoteIcon(tvNote, R.drawable.ic_action_about)
                        tvNote.setText(ResStrings.loading)
                    }
                    OverlayState.NOT_VISIBLE -> {
                        ViewAnimations.fadeOut(context, rootView)
                    }
                }

                if (state == OverlayState.NOT_VISIBLE) {
                    ViewAnimations.fadeIn(context, rootView)
                }

                state = newState
            }
        }

        // re-evaluates the overlay state once per second
        override fun handleMessage(msg: Message) {
            // With no map view nothing is evaluated, but the poll still reschedules.
            mapView?.also { mv ->
                overlay?.also { overlay ->
                    val zoomLevel = mv.getZoomLevel()
                    // The branch order sets priority: zoom out of range, then uncovered bounds,
                    // then pending loads. For example, with range 5 to 12 at zoom 14 the result is
                    // NO_DATA_AT_GIVEN_ZOOM even while tiles are pending.
                    updateState(
                            if (zoomLevel < overlay.minZoomLevel || zoomLevel > overlay.maxZoomLevel) {
                                OverlayState.NO_DATA_AT_GIVEN_ZOOM
                            } else if (hasMissingData()) {
                                OverlayState.NO_DATA_AT_GIVEN_BOUNDS
                            } else if (mv.getPendingRequestsCount() > 0) {
                                OverlayState.LOADING_TILES
                            } else {
                                OverlayState.NOT_VISIBLE
                            }
                    )
                } ?: run {
                    // With no overlay yet, this tick only fetches it from the map view; the state
                    // is evaluated from the next tick.
                    overlay = mv.tiledOverlay
                }
            }

            // Reposts every time, so the loop runs until onDestroy removes message 0.
            sendEmptyMessageDelayed(0, 1000)

        }
    }

    /**
     * NOT_VISIBLE hides the panel; each of the other three shows it with its own note and icon and
     * its own progress bar and zoom range visibility.
     */
    enum class OverlayState {
        NOT_VISIBLE,
        NO_DATA_AT_GIVEN_ZOOM,
        NO_DATA_AT_GIVEN_BOUNDS,
        LOADING_TILES
    }

    companion object
}
