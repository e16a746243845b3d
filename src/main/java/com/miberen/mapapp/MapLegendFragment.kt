/*
 * Builds a legend of what the map currently shows and displays it in an expandable list. The
 * legend lists the base tiled layer, the tiled overlay, and the active waypoint, track, route and
 * geo-object overlays, which are looked up by numeric overlay id. The groups are collected on a
 * background dispatcher and bound to a new LegendListAdapter on the main thread, but only on large
 * screens. Each layer group holds a single opacity seekbar row, and moving it changes the live
 * layer, redraws the map and stores the new value off the main thread. Loads run under legendJob,
 * which is recreated with each view and cancelled when the view is destroyed. Every map update
 * callback starts a full reload.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.WideSeekbar
import app.drawing.objects.GeoObjectHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.LayerDatabase
import app.overlay.GeoObjectOverlay as GDFeaturesOverlay
import app.overlay.TrackOverlay
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.RouteOverlay as P2PRouteOverlay
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.geo.ThemeHelper
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import app.geo.Logger
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a list of what is visible on the map inside an expandable list view.
 */
class MapLegendFragment : Fragment(), ExpandableListView.OnChildClickListener, MapUpdateListener {

    /**
     * Holds a fixed snapshot of groups, so each reload replaces the whole adapter rather than
     * changing this one.
     */
    inner class LegendListAdapter(
        private val activity: FragmentActivity,
        private val mapView: MapView,
        private val layoutInflator: LayoutInflater,
        val groups: ArrayList<LegendGroup>,
    ) : BaseExpandableListAdapter() {

        override fun getGroupCount(): Int = groups.size

        /**
         * A group with a layer gets one extra leading row for opacity. For example, a layer group
         * with no entries has 1 child, and a waypoint group with 3 entries has 3.
         */
        override fun getChildrenCount(groupPosition: Int): Int =
            groups[groupPosition].entries.size + if (groups[groupPosition].layer != null) 1 else 0

        override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

        override fun getChild(groupPosition: Int, childPosition: Int): Any? = childEntry(groupPosition, childPosition)

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        /**
         * Ids are only positions, which is why hasStableIds reports false.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

        override fun hasStableIds(): Boolean = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean =
            childEntry(groupPosition, childPosition) != null

        /** The entry of a child row; null for the opacity row a layer's group starts with. */
        fun childEntry(groupPosition: Int, childPosition: Int): LegendEntry? {
            val g = groups[groupPosition]
            // Shifts past the opacity row. In a layer group, childPosition 0 gives -1 and returns
            // null, while childPosition 1 gives entries[0].
            val i = if (g.layer != null) childPosition - 1 else childPosition
            return if (i >= 0) g.entries[i] else null
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            // convertView is ignored, so a new row is inflated on every call.
            val v = layoutInflator.inflate(android.R.layout.simple_expandable_list_item_1, parent, false) as TextView
            v.text = groups[groupPosition].title
            return v
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            val g = groups[groupPosition]
            val entry = childEntry(groupPosition, childPosition)
            if (entry == null) {
                // the layer's opacity in percent
                val layer = g.layer!!
                // A fresh seekbar is built each time the row is drawn. Its range of 10 to 100
                // matches the clamp in OpacityListener.
                val seekbar = WideSeekbar(activity, null)
                val mapper = WideSeekbar.DecimalValueMapper(10f, 100f, 90)
                mapper.setCurrentValue(layer.opacity)
                // When the layer has no stored LayerInfo, the seekbar gets no listener, so moving
                // it changes nothing.
                g.layerInfo?.let { mapper.setListener(OpacityListener(it, layer, this, this@MapLegendFragment)) }
                seekbar.setValueMapper(mapper)
                return seekbar
            }
            val v = layoutInflator.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            v.text = entry.label
            if (entry.color != 0) v.setTextColor(entry.color)
            return v
        }

        inner class OpacityListener(private val layerInfo: LayerDatabase.LayerInfo,
                                    private val layer: TiledMapLayer,
                                    private val adapter: LegendListAdapter,
                                    private val fragment: MapLegendFragment) : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(newValue: Float, fromUser: Boolean) {
                // opacity is kept within 10..100
                val newOpacity = min(100f, max(10f, newValue))
                // Compares against the live layer, not the stored layer info. The layer and redraw
                // change on the calling thread, and only the database write moves off it.
                if (layer.opacity != newOpacity) {
                    Logger.logInfo("newOpacity: $newOpacity")
                    layer.opacity = newOpacity
                    adapter.mapView.invalidate()
                    // The write runs in its own scope, not under legendJob, so it still completes
                    // after the legend view is destroyed.
                    CoroutineScope(Dispatchers.IO).launch {
                        fragment.layerStore.setLayerOpacity(layerInfo.id, newOpacity)
                    }
                }
            }
        }
    }

    /**
     * Serves only as a container for FeatureViewHolder, which onChildClick builds for a single
     * tap.
     */
    inner class FeatureListAdapter {

        inner class FeatureViewHolder(private val item: FeatureListItem) {

            /** Toggles the feature and centers the map on it, or just redraws when it is centered already. */
            val checkedChangeListener = object : CheckableLinearLayout.OnCheckedChangeListener {
                override fun onCheckedChanged(checked: Boolean) {
                    val feature = item.feature
                    if (feature != null) {
                        feature.isChecked = checked
                        // Without an activity, or without a map view, the checked flag is still
                        // set but the map does not move.
                        val mapActivity = activity as TileMapActivity?
                        if (mapActivity != null) {
                            val mapView = mapActivity.getMapView()
                            if (mapView != null) {
                                // The map is moved only when it is not already centred on the
                                // feature's point. Otherwise a redraw is enough to show the
                                // changed checked state.
                                if (mapView.getMapCenter() != feature.center) {
                                    mapView.moveMap(feature.center.latitude, feature.center.longitude, 0f, 0f, true)
                                } else {
                                    mapView.invalidate()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadLegend(activity: FragmentActivity,
                           mapView: MapView,
                           context: Context,
                           mapActivity: TileMapActivity,
    ) {
        // Runs on the main thread under legendJob, so cancelling that job in onDestroyView stops
        // the UI part from touching views that are gone. The groups themselves are built on the
        // Default dispatcher.
        CoroutineScope(Dispatchers.Main + legendJob).launch {
            val list = withContext(Dispatchers.Default) {
                val list = ArrayList<LegendGroup>()

                // When a base layer exists, its group comes first, and that is the group
                // isFirstGroupCollapsed refers to. Without one, the flag applies to whichever
                // group lands at index 0.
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

                // Each overlay id is cast to the overlay type this code expects at that id.
                // Inactive overlays add no group.
                mapActivity.getOverlayManager()?.let { om ->
                    if (om.isOverlayActive(2)) {
                        val wpOverlay = om.getOverlay(2) as WaypointLabelOverlay
                        val wps = wpOverlay.getWaypoints()

                        // An active overlay with no waypoints adds no group.
                        if (wps.isNotEmpty()) {
                            val wptDescr = context.getString(R.string.waypoints)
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

                    if (om.isOverlayActive(3)) {
                        val trOverlay = om.getOverlay(3) as TrackOverlay

                        if (trOverlay.getTrackCount() > 0) {
                            val trackDescr = context.getString(R.string.tracks)
                            val group = LegendGroup(trackDescr)
                            val trackIds = trOverlay.getTrackIds()

                            // The group is still added below when the count is positive but no ids
                            // come back, which leaves a group with no rows.
                            if (trackIds != null && trackIds.isNotEmpty()) {
                                trackIds.forEach { trackId ->
                                    val track = trackStore.getTrackInfo(trackId)

                                    val legendEntry = LegendEntry()
                                    legendEntry.item = track
                                    // If the track info is missing, the entry gets a null item and
                                    // an empty label.
                                    legendEntry.label = track?.label ?: ""
                                    legendEntry.color = trOverlay.getTrackColor(trackId)
                                    group.entries.add(legendEntry)
                                }
                            }

                            list.add(group)
                        }
                    }

                    if (om.isOverlayActive(10)) {
                        val rOverlay = om.getOverlay(10) as P2PRouteOverlay

                        if (rOverlay.getTrackCount() > 0) {
                            val routeDescr = context.getString(common.R.string.overlay_routes)
                            val group = LegendGroup(routeDescr)
                            val trackIds = rOverlay.getTrackIds()

                            // Each route's colour is looked up by its own id in the overlay.
                            routeStore.getRoutesByIds(trackIds)!!.forEach { route ->
                                val legendEntry = LegendEntry()
                                legendEntry.item = route
                                legendEntry.label = route.label
                                legendEntry.color = rOverlay.getTrackColor(route.id)
                                group.entries.add(legendEntry)
                            }

                            list.add(group)
                        }
                    }

                    // This group always holds exactly one entry. When the model is empty, that
                    // entry has no item and uses the overlay title as its label.
                    if (om.isOverlayActive(27)) {
                        val goOverlay = om.getOverlay(27) as GDFeaturesOverlay
                        val descr = context.getString(R.string.overlay_go)

                        val group = LegendGroup(descr)
                        val feature = goOverlay.model.getAllObjects().firstOrNull()
                        val label = feature?.let { GeoObjectHelper.getDisplayName(context, it) } ?: descr

                        val legendEntry = LegendEntry()
                        legendEntry.item = feature
                        legendEntry.label = label
                        legendEntry.color = ContextCompat.getColor(context, common.R.color.legend_feature)
                        // This is the only entry that carries an overlay model.
                        legendEntry.overlay = goOverlay.model

                        group.entries.add(legendEntry)

                        list.add(group)
                    }
                }

                list
            }

            // On small screens the built list is dropped without being shown, but the spinner
            // below is still hidden.
            if (ThemeHelper.isLargeScreen(activity)) {
                val inflater = activity.layoutInflater

                if (list.isNotEmpty()) {
                    legendAdapter = LegendListAdapter(activity, mapView, inflater, list)
                    listView.apply {
                        setAdapter(legendAdapter)
                        setOnChildClickListener(this@MapLegendFragment)
                        for (i in 0 until list.size) {
                            // For example, with three groups and isFirstGroupCollapsed true,
                            // groups 1 and 2 are expanded and group 0 stays collapsed.
                            if (i != 0 || !isFirstGroupCollapsed) {
                                listView.expandGroup(i, true)
                            }
                        }
                    }
                } else {
                    legendAdapter = null
                    // The cast selects the ExpandableListAdapter overload of setAdapter instead of
                    // the plain ListAdapter one.
                    listView.setAdapter(null as ExpandableListAdapter?)
                }

                tvNoItems.visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
            }

            // Hidden even when nothing was found, so the load always ends without a spinner.
            progressContainer.visibility = View.GONE
        }
    }

    private lateinit var listView: ExpandableListView
    private lateinit var tvNoItems: TextView
    private lateinit var progressContainer: View
    private var legendAdapter: LegendListAdapter? = null
    /**
     * A SupervisorJob means a failed load does not cancel the job, so later loads can still start
     * under it.
     */
    private var legendJob = SupervisorJob()

    /** Whether the base layer's group stays collapsed when the legend is filled. */
    private var isFirstGroupCollapsed = false

    /**
     * These are lazy and need an attached fragment on first use. That first use can happen on the
     * background dispatcher inside loadLegend.
     */
    private val layerStore by lazy { LayerDatabase.getInstance(requireContext().applicationContext) }
    private val trackStore by lazy { TrackDatabase.getInstance(requireContext().applicationContext) }
    private val routeStore by lazy { RouteDatabase.getInstance(requireContext().applicationContext) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.frag_map_legend, container, false)
        listView = v.findViewById<ExpandableListView>(ViewIds.legendList)
        tvNoItems = v.findViewById<TextView>(ViewIds.tvNoItems)
        progressContainer = v.findViewById<View>(ViewIds.progressContainer)
        // A new job is needed because the one cancelled in onDestroyView would immediately cancel
        // any coroutine launched under it.
        legendJob = SupervisorJob()
        return v
    }

    override fun onDestroyView() {
        legendJob.cancel()
        super.onDestroyView()
    }

    /** Fills the legend with what the map shows now (called when the legend drawer opens). */
    fun refreshBottomPanel() {
        val act = activity as? TileMapActivity ?: return
        // The lateinit views belong to the fragment's view, so they cannot be touched before
        // onCreateView or after the view is gone.
        if (view == null) return
        progressContainer.visibility = View.VISIBLE
        // Earlier loads that are still running are not cancelled, so whichever load finishes last
        // sets the adapter.
        loadLegend(act, act.getMapView(), act, act)
    }

    /** Remembers whether the user left the base layer's group collapsed (called when the legend drawer closes). */
    fun updateExpandedState() {
        if (view == null || legendAdapter == null) return
        // A non-null adapter is only set for a non-empty list, so group 0 exists when this is
        // read.
        isFirstGroupCollapsed = !listView.isGroupExpanded(0)
    }

    /** A child row was tapped: the map centres on the item's point. */
    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val entry = legendAdapter?.childEntry(groupPosition, childPosition) ?: return false
        // Only entries whose item is a NamedLocation respond. Returning false for the rest leaves
        // the tap to default handling.
        val nl = entry.item as? geo2.NamedLocation ?: return false
        // The entry's centre is filled in from the item's point before the entry is handed on,
        // because the listener moves the map to the feature's centre.
        entry.center = nl.point
        // The current checked state is passed in unchanged, so the effect is centring the map or
        // redrawing it, not toggling the entry.
        FeatureListAdapter().FeatureViewHolder(FeatureListItem(entry)).checkedChangeListener.onCheckedChanged(entry.isChecked)
        return true
    }

    /** Adds the group of a map layer: its title and, when the layer is stored, the row that sets its opacity. */
    private fun buildLegendGroups(list: ArrayList<LegendGroup>, layer: TiledMapLayer, label: String, tiles: List<AnnotationItem>?) {
        // A layer group gets no entries of its own. Its only child is the opacity row that
        // getChildrenCount adds.
        val group = LegendGroup(label)
        group.layer = layer
        // A null result leaves the opacity seekbar without a listener.
        group.layerInfo = layerStore.getLayerById(layer.layerId)
        list.add(group)
    }

    /**
     * The type and ids are not used. Each of these callbacks rebuilds the whole legend.
     */
    override fun onItemsAdded(type: MapUpdateListener.ItemType, ids: LongArray) {
        refreshBottomPanel()
    }

    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
        refreshBottomPanel()
    }

    override fun onItemsChanged(type: MapUpdateListener.ItemType, ids: LongArray) {
        refreshBottomPanel()
    }
}
