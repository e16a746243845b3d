package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.WideSeekbar
import app.drawing.objects.GeoObjectHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.LayerDatabase
import layers.GDFeaturesOverlay
import layers.TrackOverlay2
import app.overlay.WaypointOverlay
import app.geo.DeviceUtils
import app.geo.Logger
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a list of what is visible on the map inside an expandable list view.
 */
class MapLegendFragment : Fragment(), ExpandableListView.OnChildClickListener {

    inner class LegendListAdapter(
        private val activity: FragmentActivity,
        private val mapView: MapView,
        private val layoutInflator: LayoutInflater,
        val groups: ArrayList<LegendGroup>,
    ) : BaseExpandableListAdapter() {

        inner class OpacityListener(private val label: LayerDatabase.LayerInfo,
                                    private val layer: TiledMapLayer,
                                    private val adapter: LegendListAdapter,
                                    private val fragment: MapLegendFragment) : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(newValue: Float, fromUser: Boolean) {
                // opacity is kept within 10..100
                val newOpacity = min(100f, max(10f, newValue))
                // Compares against the stored layer info, not the live layer. The layer and redraw
                // change on the calling thread, and only the database write moves off it.
                if (label.opacity != newOpacity) {
                    Logger.i("newOpacity: $newOpacity")
                    layer.opacity = newOpacity
                    adapter.mapView.redraw()
                    // Fire-and-forget write on IO in a scope of its own, so it is not cancelled
                    // with the fragment.
                    CoroutineScope(Dispatchers.IO).launch {
                        fragment.layerStore.setLayerOpacity(label.id, newOpacity)
                    }
                }
            }
        }
    }

    inner class FeatureListAdapter {

        inner class FeatureViewHolder(private val item: FeatureListItem) {

            /** Toggles the feature and centers the map on it, or just redraws when it is centered already. */
            val checkedChangeListener = object : CheckableLinearLayout.OnCheckedChangeListener {
                // Does nothing when the item has no feature. The checked flag is set before moving
                // the map, so the following redraw or recenter shows the new state.
                override fun onCheckedChanged(checked: Boolean) {
                    val feature = item.feature
                    if (feature != null) {
                        feature.isChecked = checked
                        val mapActivity = activity as TileMapActivity?
                        if (mapActivity != null) {
                            val mapView = mapActivity.getMapView() as ScreenTileMapView2?
                            if (mapView != null) {
                                // Recentering covers the redraw. Only an already-centered feature
                                // needs an explicit redraw.
                                if (mapView.getMapCenter() != feature.center) {
                                    mapView.setMapCenter(feature.center.latitude, feature.center.longitude, 0f, 0f, true)
                                } else {
                                    mapView.redraw()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the legend groups on Dispatchers.Default, then touches views back on Main.
     */
    private fun loadLegend(activity: FragmentActivity,
                           mapView: MapView,
                           context: Context,
                           mapActivity: TileMapActivity,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // Group order is base layer, tiled overlay, waypoints, tracks, routes, then the
            // feature overlay. The expand loop below relies on index 0 being the first of these
            // present.
            val list = withContext(Dispatchers.Default) {
                val list = ArrayList<LegendGroup>()

                mapView.tiledMapLayer?.let { bl ->
                    bl.getTiles(context).also {
                        buildLegendGroups(list, bl, bl.getLocalizedLabel(context), it)
                    }
                }

                mapView.tiledOverlay?.let { tol ->
                    tol.getTiles(activity).also {
                        buildLegendGroups(list, tol, tol.getLocalizedLabel(context), it)
                    }
                }

                mapActivity.getOverlayManager()?.let { om ->
                    if (om.hasOverlay(2)) {
                        val wpOverlay = om.getOverlay(2) as WaypointOverlay
                        val wps = wpOverlay.getWaypoints()

                        if (wps.isNotEmpty()) {
                            val wptDescr = getString(R.string.waypoints)
                            val group = LegendGroup(wptDescr)

                            wps.forEach { wp ->
                                val legendEntry = LegendEntry()
                                legendEntry.item = wp
                                legendEntry.label = wp.label
                                group.entries.add(legendEntry)
                            }

                            list.add(group)
                        }
                    }

                    if (om.hasOverlay(3)) {
                        val trOverlay = om.getOverlay(3) as TrackOverlay2

                        // The group is added whenever the overlay reports tracks, even if
                        // getTrackIds yields null or empty, which leaves it without entries.
                        if (trOverlay.getTrackCount() > 0) {
                            val trackDescr = getString(R.string.tracks)
                            val group = LegendGroup(trackDescr)
                            val trackIds = trOverlay.getTrackIds()

                            if (trackIds != null && trackIds.isNotEmpty()) {
                                trackIds.forEach { trackId ->
                                    val track = trackStore.getItem(trackId.toLong())

                                    val legendEntry = LegendEntry()
                                    legendEntry.item = track
                                    // A track id missing from the store still gets an entry, with
                                    // a null item and an empty label.
                                    legendEntry.label = track?.label ?: ""
                                    legendEntry.color = trOverlay.getTrackColor(trackId.toLong())
                                    group.entries.add(legendEntry)
                                }
                            }

                            list.add(group)
                        }
                    }

                    if (om.hasOverlay(10)) {
                        val rOverlay = om.getOverlay(10) as P2PRouteOverlay

                        if (rOverlay.getTrackCount() > 0) {
                            val routeDescr = getString(common.R.string.overlay_routes)
                            val group = LegendGroup(routeDescr)
                            val trackIds = rOverlay.getTrackIds()

                            // getRoutes must return non-null here. The !! throws otherwise,
                            // failing the whole legend build.
                            routeStore.getRoutes(trackIds)!!.forEach { route ->
                                val legendEntry = LegendEntry()
                                legendEntry.item = route
                                legendEntry.label = route.label
                                legendEntry.color = rOverlay.getTrackColor(route.id)
                                group.entries.add(legendEntry)
                            }

                            list.add(group)
                        }
                    }

                    if (om.hasOverlay(27)) {
                        val goOverlay = om.getOverlay(27) as GDFeaturesOverlay
                        val descr = getString(R.string.overlay_go)

                        val group = LegendGroup(descr)
                        // Falls back to a computed display name when the model has no item or the
                        // item has no label.
                        val label = goOverlay.model.item?.label ?: GeoObjectHelper.getDisplayName(context, goOverlay.model)

                        val legendEntry = LegendEntry()
                        legendEntry.item = goOverlay.model.item
                        legendEntry.label = label
                        legendEntry.color = ContextCompat.getColor(context, common.R.color.legend_feature)
                        legendEntry.overlay = goOverlay.model

                        group.entries.add(legendEntry)

                        list.add(group)
                    }
                }

                list
            }

            // The adapter and list views are updated only on large screens. Elsewhere the built
            // list is discarded.
            if (DeviceUtils.isLargeScreen(activity)) {
                val inflater = activity.layoutInflater

                if (list.isNotEmpty()) {
                    legendAdapter = LegendListAdapter(activity, mapView, inflater, list)
                    listView.apply {
                        setAdapter(legendAdapter)
                        setOnChildClickListener(this@MapLegendFragment)
                        for (i in 0 until list.size) {
                            // Expands every group, except that the first stays collapsed when
                            // isFirstGroupCollapsed is set.
                            if (i != 0 || !isFirstGroupCollapsed) {
                                listView.expandGroup(i, true)
                            }
                        }
                    }

                    tvNoItems.visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
                }

                // Hidden even when nothing was found, so the load always ends without a spinner on
                // large screens.
                progressContainer.visibility = View.GONE
            }
        }
    }
}
