/*
 * Previews a saved bulk download on an embedded TileMapPreviewFragment. The download's bounding
 * box sets the centre and the starting zoom. Its type decides whether a bbox mask, a track or a
 * route is drawn and which label is added to the title. When the download's layer cannot be found,
 * an error panel appears whose button runs DeleteBulkdownloadTask through a
 * LongRunningTaskConnector with a dialog; that connector is created in each onResume and unbound
 * in onPause. As a ZoomListener the fragment warns whenever the preview zoom leaves the download's
 * zoom range.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.geo.GeoMath
import app.geo.ViewAnimations
import app.lrt.task.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.LongRunningTaskConnector

class MapPreviewFragment : Fragment(), TileMapPreviewFragment.ZoomListener,
    LongRunningTaskConnector.ConnectionListener {

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var tvWarning: TextView
    private lateinit var errorContainer: View
    private lateinit var tvError: TextView
    private lateinit var btResolveError: Button

    private var resolver: LongRunningTaskConnector? = null
    /**
     * Set only when the "_id" argument names a stored download. While it is null, the zoom warning
     * and the resolve button do nothing.
     */
    private var selectedItem: BulkDownloadStore.BulkDownload? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.map_preview_fragment, container, false)

        mapPreviewFrag =
            childFragmentManager.findFragmentById(R.id.tilemap_preview_frag) as TileMapPreviewFragment
        mapPreviewFrag.setMapToggleVisible(false)
        val ctx = requireContext()
        // The shorter screen side is passed to findZoom as both width and height, so the zoom fits
        // the bbox into a square that fits the screen in either orientation. Example: a 1080 x
        // 2340 display gives 1080.
        val minScreen: Int = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).let {
            val disp = it.defaultDisplay
            val p = Point()
            disp.getSize(p)
            kotlin.math.min(p.x, p.y)
        }

        val tvName = rootView.findViewById<TextView>(R.id.title)
        val tvZoomRange = rootView.findViewById<TextView>(R.id.zoom_levels)
        tvWarning = rootView.findViewById(R.id.warning)

        errorContainer = rootView.findViewById(R.id.error_container)
        tvError = rootView.findViewById(R.id.error_msg)

        btResolveError = rootView.findViewById(R.id.bt_resolve_error)
        btResolveError.setOnClickListener { onResolveClick(it) }

        var focusSet = false
        arguments?.let { b ->
            if (b.containsKey("_id")) {
                val store = BulkDownloadStore.getInstance(ctx)
                // An id with no stored download makes onCreateView return null, so the fragment
                // gets no view.
                val item = store.getById(b.getLong("_id")) ?: return null
                selectedItem = item
                val layer = store.getLayer(ctx, item)
                if (layer == null) {
                    // Without a layer the preview cannot be drawn, so the button is relabelled
                    // Delete. The map is then set up by initFromActivity below.
                    btResolveError.setText(R.string.delete)
                    val errMsg =
                        getString(R.string.map_preview_error_layer_missing) + "\n" + getString(R.string.error_resolve_hint)

                    showError(errMsg)
                } else {
                    val center = item.bbox!!.center()
                    val zoomRes = GeoMath.findZoom(
                        item.bbox!!,
                        minScreen,
                        minScreen,
                        item.scale,
                        item.toZoom,
                        layer.tileSize
                    )
                    val initConfig =
                        TileMapPreviewFragment.MapInitConfig(
                            layer,
                            center.latitude, center.longitude,
                            zoomRes,
                            true,
                            true,
                            true
                        )
                    initConfig.manageButtonVisible = false
                    mapPreviewFrag.applyInitConfig(ctx, initConfig)
                    // Marks the preview as set up, so the fallback to the activity's map state
                    // below is skipped.
                    focusSet = true

                    var name = item.name ?: ""
                    val sb = StringBuilder(name)
                    // "bbox" draws the mask. "track_min" and "route_min" draw the track or route
                    // with id itemId and add a second title line with its label. Any other type
                    // keeps just the name.
                    if ("bbox" == item.type) {
                        mapPreviewFrag.showMaskBbox(item.bbox!!)
                    } else if ("track_min" == item.type) {
                        val trackDB = TrackDatabase.get(ctx)
                        val track = trackDB.getTrack(item.itemId)
                        mapPreviewFrag.showTrack(track!!, false)

                        sb.append("\n")
                        sb.append(getString(R.string.track))
                        if (null != track.getInfo()) {
                            sb.append(" ").append(track.getInfo()?.label ?: "")
                        }
                    } else if ("route_min" == item.type) {
                        mapPreviewFrag.showRouteById(item.itemId, true)
                        val routeDB = RouteDatabase.get(ctx)
                        val route = routeDB.getRoute(item.itemId)!!
                        sb.append("\n")
                        sb.append(getString(R.string.route))
                        sb.append(" ").append(route.label)
                    }
                    name = sb.toString()
                    tvName.text = name

                    // Example: fromZoom 8 and toZoom 14 give the zoom-levels label followed by " 8
                    // - 14".
                    val zoomRangeText =
                        getString(R.string.zoom_levels) + " " + item.fromZoom + " - " + item.toZoom
                    tvZoomRange.text = zoomRangeText

                    (activity as AppCompatActivity).supportActionBar?.subtitle =
                        layer.getLocalizedLabel(ctx)
                }
            }
        }

        // Runs when there is no "_id" argument or when the layer is missing, so the preview still
        // shows a map.
        if (!focusSet) {
            mapPreviewFrag.initFromActivity(requireActivity())
        }

        return rootView
    }

    override fun onZoomChanged(zoom: Int) {
        val item = selectedItem ?: return
        val ctx = requireContext()
        // Both bounds are inclusive. With fromZoom 10 and toZoom 15, zoom 15 fades the warning out
        // and zoom 16 fades it in.
        if (zoom > item.toZoom || zoom < item.fromZoom) {
            tvWarning.text = "${getString(R.string.zoom_out_of_range)} !"
            ViewAnimations.fadeIn(ctx, tvWarning)
        } else {
            ViewAnimations.fadeOut(ctx, tvWarning)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new connector is made on each resume and is paired with the unbind in onPause.
        resolver = LongRunningTaskConnector(requireActivity(), null, this)
    }

    override fun onPause() {
        super.onPause()
        resolver?.unbind()
    }

    override fun onConnected() {
    }

    private fun onResolveClick(v: View) {
        // Does nothing when no download was loaded.
        selectedItem?.let { showResolveDialog(it) }
    }

    private fun showError(errMsg: String) {
        tvError.text = errMsg
        errorContainer.visibility = View.VISIBLE
    }

    private fun showResolveDialog(item: BulkDownloadStore.BulkDownload) {
        val activity = requireActivity()
        // The delete task is handed to the connector, which runs it with a dialog. Nothing is
        // started while resolver is null.
        val task = DeleteBulkdownloadTask(activity, item, null)
        resolver?.runTaskWithDialog(
            activity,
            parentFragmentManager,
            task,
            true
        )
    }

    companion object
}
