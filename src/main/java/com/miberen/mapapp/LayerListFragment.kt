/*
 * Lists the user's map layers and overlays in an expandable list so that one can be picked for the
 * base map or the compare layer of the hosting CompareMapsActivity. The mode read in onCreate
 * decides which slot a click fills. In compare mode it also limits the lists to layers whose crs
 * matches the base map. onResume builds the adapter off the main thread, then attaches it, expands
 * each group and checks the row of the layer already in that slot. findPosition turns a layer id
 * into the flat position that the check state needs.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import app.bulkdownload.LayerDatabase as LayerRegistry
import app.geo.DeviceUtils
import app.geo.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Show the available layers.
 *
 */
class LayerListFragment : Fragment() {

    private lateinit var listView: ExpandableListView
    private lateinit var progressView: View
    /**
     * Holds MODE_SHOW_LAYERS or MODE_SHOW_COMPARE_LAYERS and is set in onCreate before onResume
     * reads it. It stays MODE_SHOW_LAYERS when there are no arguments or no "mode" key.
     */
    private var mode: Int = MODE_SHOW_LAYERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mode = it.getInt(EXTRA_KEY_MODE, MODE_SHOW_LAYERS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.layer_list_fragment, container, false)

        listView = v.findViewById(android.R.id.list)
        // Single choice lets setItemChecked mark exactly one row as the current layer.
        listView.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        listView.setEmptyView(v.findViewById(android.R.id.empty))

        progressView = v.findViewById(R.id.progress_icon)

        return v
    }

    override fun onResume() {
        super.onResume()

        CoroutineScope(Dispatchers.Main).launch {
            val compareActivity = activity as CompareMapsActivity
            val mapView = compareActivity.getMapView()
            // This is the layer in the other slot: the overlay when picking a base map, or the
            // base map when picking a compare layer. buildAdapter leaves it out of the lists, and
            // -1 for an empty slot matches no layer id.
            val selectedLayerId: Long =
                (if (mode == MODE_SHOW_LAYERS) mapView.tiledOverlay else mapView.tiledMapLayer)?.layerId
                    ?: -1L

            // Registry and network queries run on the IO dispatcher. The result is null when the
            // fragment has no context or the activity is not usable.
            val adapter: LayerAdapter? = withContext(Dispatchers.IO) {
                val ctx: Context = context ?: return@withContext null
                val inflater: LayoutInflater = LayoutInflater.from(ctx)
                if (DeviceUtils.isActivityUsable(activity)) {
                    buildAdapter(ctx, inflater, selectedLayerId)
                } else {
                    null
                }
            }

            activity?.let {
                // The activity is checked again because it may have gone while the IO work ran.
                // With a null or empty adapter the progress view stays visible.
                if (null != adapter && !adapter.isEmpty && DeviceUtils.isActivityUsable(it)) {
                    progressView.visibility = View.GONE

                    listView.setAdapter(adapter)

                    // Every group is expanded before findPosition runs, because findPosition skips
                    // the children of collapsed groups.
                    for (i in 0 until adapter.groupCount) {
                        listView.expandGroup(i)
                    }

                    // Unlike selectedLayerId, this is the slot that this list fills, so its layer
                    // gets the check mark.
                    val currentLayerId = (if (mode == MODE_SHOW_LAYERS) {
                        mapView.tiledMapLayer
                    } else {
                        mapView.tiledOverlay
                    })?.layerId ?: -1L

                    if (currentLayerId != -1L) {
                        val flatPos = findPosition(adapter, currentLayerId)
                        if (flatPos != -1) {
                            listView.setItemChecked(flatPos, true)
                        }
                    }

                    // Returning true marks the click as handled. The check then moves to the
                    // clicked row, whose position is found again by its id.
                    listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                        val clickedLi = adapter.getChild(groupPosition, childPosition)
                        if (mode == MODE_SHOW_LAYERS) {
                            (activity as CompareMapsActivity).applyBaseLayer(clickedLi)
                        } else if (mode == MODE_SHOW_COMPARE_LAYERS) {
                            (activity as CompareMapsActivity).applyCompareLayer(clickedLi)
                        }
                        val newIdx = findPosition(adapter, clickedLi.id)
                        listView.setItemChecked(newIdx, true)

                        true
                    }
                }
            }
        }
    }

    private fun buildAdapter(
        ctx: Context, inflater: LayoutInflater, selectedLayerId: Long
    ): LayerAdapter {

        val layerReg = LayerRegistry.getInstance(ctx)

        val isOnline = NetworkUtils.isOnline(ctx)

        val sectionHeaders = ArrayList<String>()
        val sections = ArrayList<ArrayList<LayerRegistry.LayerInfo>>()

        val compareActivity = activity as CompareMapsActivity

        // Compare layers must share the base map's crs; with no base layer the filter uses 3857.
        val crs =
            compareActivity.getMapView().tiledMapLayer?.getSrid() ?: 3857

        var userMapList: List<LayerRegistry.LayerInfo> = layerReg.queryUserLayersFiltered(isOnline, false)
        if (mode == MODE_SHOW_COMPARE_LAYERS) {
            userMapList = userMapList.filter { it.crs == crs }
        }
        // A header is added only for a non-empty query result, so sections stays parallel to
        // sectionHeaders. A section can still end up empty when its only layer was the excluded
        // one.
        if (userMapList.isNotEmpty()) {
            sectionHeaders.add(getString(R.string.maps))
            val list = ArrayList<LayerRegistry.LayerInfo>()
            for (li in userMapList) {
                if (li.id != selectedLayerId) {
                    list.add(li)
                }
            }
            sections.add(list)
        }

        var userOverlayList: List<LayerRegistry.LayerInfo> = layerReg.queryUserLayersFiltered(isOnline, true)
        if (mode == MODE_SHOW_COMPARE_LAYERS) {
            userOverlayList = userOverlayList.filter { it.crs == crs }
        }
        if (userOverlayList.isNotEmpty()) {
            sectionHeaders.add(getString(R.string.overlays))
            val list = ArrayList<LayerRegistry.LayerInfo>()
            for (li in userOverlayList) {
                if (li.id != selectedLayerId) {
                    list.add(li)
                }
            }
            sections.add(list)
        }

        return LayerAdapter(ctx, inflater, ExpandableData(sectionHeaders, sections), true)
    }

    /**
     * Flat positions count one row per group header plus one per visible child. Example: group 0
     * has two children and the target is the second child of group 1. Header 0 is at 0, its
     * children at 1 and 2, header 1 at 3, and the target at 5. Returns -1 for a null id or no
     * match.
     */
    private fun findPosition(adapter: LayerAdapter, layerId: Long?): Int {
        if (layerId == null) {
            return -1
        }
        var absIdx = 0
        for (headerId in 0 until adapter.groupCount) {
            // Counts the header row, so absIdx now points at the group's first child.
            absIdx++

            if (!listView.isGroupExpanded(headerId)) {
                continue
            }

            for (layerIdx in 0 until adapter.getChildrenCount(headerId)) {
                val currentLayer = adapter.getChild(headerId, layerIdx)
                if (currentLayer.id == layerId) {
                    return absIdx
                }
                absIdx++

            }
        }

        return -1
    }

    companion object {
        private const val EXTRA_KEY_MODE = "mode"
        private const val MODE_SHOW_LAYERS = 0
        private const val MODE_SHOW_COMPARE_LAYERS = 1
    }
}
