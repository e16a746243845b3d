package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.PrefsHelper
import app.overlay.MapOverlay2

/**
 * A [DialogFragment] listing the available map layers and overlays. Selecting a layer makes it the base layer
 * or the tiled overlay of the map view, selecting an overlay toggles its visibility.
 */
open class MapLayerToggleDialog : DialogFragment() {

    private var mapViewId = 0

    protected lateinit var listview: ExpandableListView

    private val tmpPosition = IntArray(2) // can be used to "return 2 values" while returning an Int (reuse!)

    private var adapter: LayerTreeAdapter? = null

    private var callback: MapViewManager? = null

    private var showManageAndClear: Boolean = true

    /**
     * Syncs the checked state of the listview (to visually display the active state)
     */
    private fun syncCheckedState() {
        // synchronize base layer
        val curLayerId = callback!!.getBaseLayerId(mapViewId)
        // Only searches expanded groups, so a base layer inside a collapsed group is never found
        // and stays unchecked until that group is expanded.
        val pos = findLayerPosition(curLayerId, tmpPosition)
        if (pos != -1) {
            val group = tmpPosition[0]
            if (listview.isGroupExpanded(group)) {
                listview.setItemChecked(pos, true)
            }
        }

        val mapView = callback?.getMapView(mapViewId)
        if (mapView != null) {
            // synchronize the layer shown as the mapView's tiled overlay
            mapView.tiledOverlay?.let {
                val tiledOverlayId = it.layerId
                val posId = findLayerPosition(tiledOverlayId, tmpPosition)
                if (posId != -1) {
                    val group = tmpPosition[0]
                    if (listview.isGroupExpanded(group)) {
                        listview.setItemChecked(posId, true)
                    }
                }
            }

            callback?.getOverlayManager(mapViewId)?.let {
                it.getUserOverlays().forEach { l ->
                    val posId = findOverlayPosition(l, tmpPosition)
                    if (posId != -1) {
                        val group = tmpPosition[0]
                        if (listview.isGroupExpanded(group)) {
                            listview.setItemChecked(posId, l.isVisible())
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies the clicked layer or overlay and dismisses the dialog after a short delay if something changed.
     */
    private fun handleChildClick(listview: ExpandableListView, parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Returns false when there is no adapter or child, which lets the list view apply its
        // default click handling.
        val curChild = adapter?.getChild(groupPosition, childPosition) ?: return false

        var updateSuccess = false

        if (curChild is LayerDatabase.LayerInfo) {
            if (curChild.overlay) {
                callback?.setTiledOverlay(curChild, mapViewId)
                updateSuccess = true
            } else {
                // Clicking the base layer that is already active changes nothing and keeps the
                // dialog open.
                if (curChild.id == callback!!.getBaseLayerId(mapViewId)) return false
                callback?.setBaseLayer(curChild, mapViewId)
                updateSuccess = true
            }
        } else if (curChild is MapOverlay2) {
            callback?.getOverlayManager(mapViewId)?.let {
                // Flips the overlay's visibility; the result reports whether the overlay manager
                // accepted the change.
                updateSuccess = it.setOverlayEnabled(curChild, !curChild.isVisible())
            }
            // Re-syncs the checkmark from the overlay's state after the toggle, so a refused
            // toggle shows the old state again.
            listview.setItemChecked(findOverlayPosition(curChild, tmpPosition), curChild.isVisible())

            // If the toggle failed, the click is still consumed but the dialog stays open.
            if (!updateSuccess) return true // quit to leave dialog open to retry
        }
        if (updateSuccess) {
            dismissDelayed()
        }
        return true
    }

    private fun clearCheckedItems() {
        val checked = listview.checkedItemPositions
        val size = checked.size()

        for (i in 0 until size) {
            val k = checked.keyAt(i)
            val state = checked.get(k)
            if (state) {
                listview.setItemChecked(k, false)
            }
        }
    }

    private fun dismissDelayed() {
        // The 300 ms delay lets the checked state redraw before the dialog closes; the fragment
        // may be detached by then, hence the guard.
        listview.postDelayed({ dismissIfAttached() }, 300)
    }

    private fun dismissIfAttached() {
        if (!isDetached) {
            dismiss()
        }
    }

    /**
     * Find the position (and optionally the group'ish position) of the layer with the given id.
     *
     * @param layerId The id of the layer to lookup.
     * @param reuse If not null: store the group'ish position in reuse[0] and the position in reuse[1].
     * @return The (child'ish) position of the layer. -1 if not found.
     */
    private fun findLayerPosition(layerId: Long, reuse: IntArray?): Int {
        val adapter = this.adapter ?: return -1

        // Counts one row per group header plus one row per child of every expanded group, which
        // matches the flat position list view uses for setItemChecked.
        var sumCount = 0 // the 'sum' of all list items as if the list was expanded, not just the visible parts
        val children = adapter.getChildren() ?: return -1 // should never be null, but what if?

        for (i in children.indices) {
            // Collapsed groups add only their header row, because their children have no flat
            // position.
            val size = children[i].size
            // The header row comes before the group's children, so the first child of group 0 has
            // position 1.
            sumCount++

            if (listview.isGroupExpanded(i)) {
                for (j in 0 until size) {
                    val stateObj = children[i][j]
                    if ((stateObj is LayerDatabase.LayerInfo) && (stateObj.id == layerId)) {
                        if (reuse != null) {
                            reuse[0] = i // the group position
                            // With groups A (2 children, expanded) and B (collapsed), A's second
                            // child returns 2; a child of B is never reached.
                            reuse[1] = sumCount // the position (as if expanded)
                        }
                        return sumCount
                    }
                    sumCount++
                }
            }

        }

        return -1
    }

    private fun findOverlayPosition(overlay: MapOverlay2, reuse: IntArray?): Int {
        val adapter = this.adapter ?: return -1

        var sumCount = 0 // the 'sum' of all list items as if the list was expanded, not just the visible parts
        val children = adapter.getChildren() ?: return -1 // should never be null, but what if?

        for (i in children.indices) {
            val size = children[i].size
            sumCount++

            if (listview.isGroupExpanded(i)) {
                for (j in 0 until size) {
                    val stateObj = children[i][j]
                    // Matches by equality, so a different but equal overlay instance is also
                    // found.
                    if ((stateObj is MapOverlay2) && (overlay == stateObj)) {
                        if (reuse != null) {
                            reuse[0] = i // the group position
                            reuse[1] = sumCount // the position (as if expanded)
                        }
                        return sumCount
                    }
                    sumCount++
                }
            }

        }

        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments the dialog targets map view 0 and shows the manage and clear
            // buttons.
            mapViewId = it.getInt("mapview_id", 0)
            showManageAndClear = it.getBoolean("show.manage_and_clear.bt", true)
        }
    }

    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        @Suppress("DEPRECATION")
        // seems they want us to use the overloaded one where we have to provide view parent. For dialogs we don't have one
        val listView = inflater.inflate(LayoutIds.mapLayerToggleList, null) as ExpandableListView
        listView.setItemsCanFocus(false)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        // A target fragment that implements MapViewManager takes precedence; otherwise the
        // activity must implement it, or the cast throws.
        val listener = targetFragment as? MapViewManager ?: activity as MapViewManager
        this.callback = listener

        // Without a map view or overlay manager there is no adapter, so the list stays empty and
        // the position lookups return -1.
        listener.getMapView(mapViewId)?.let { mapView ->
            listener.getOverlayManager(mapViewId)?.let { overlayManager ->
                adapter = createAdapter(requireContext(), mapView, overlayManager, inflater)
                listView.setAdapter(adapter)
                listView.setOnChildClickListener { parent, view, i, i1, l -> handleChildClick(listView, parent, view, i, i1, l) }
            }
        }
        return listView
    }

    protected open fun createAdapter(ctx: Context, mapView: TiledMapView, overlayManager: OverlayManager, inflater: LayoutInflater): LayerTreeAdapter {
        return LayerTreeAdapter(ctx, mapView, overlayManager, inflater)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val inflater = layoutInflater

        listview = createListView(inflater)

        val b = AlertDialog.Builder(ctx)
            .setView(listview)

        if (showManageAndClear) {
            b.setPositiveButton(StringRes.manage) { di, i -> onPositiveClick(di, i) }
                .setNeutralButton(StringRes.clear) { di, i -> onNeutralClick(di, i) }
        }

        b.setNegativeButton(StringRes.cancel, null)

        val sp = getPrefs()
        // Stores collapsed groups, not expanded ones, so groups first seen after a change in the
        // group list open expanded.
        val colGroups = PrefsHelper.getIntegerSet(sp, "mtd.col.groups")
        val groupCount = adapter?.groupCount ?: 0
        for (i in 0 until groupCount) {
            if (!colGroups.contains(i)) {
                listview.expandGroup(i)
            }
        }
        // Must run after the groups are expanded, since the position lookups skip children of
        // collapsed groups.
        syncCheckedState()
        // Restores the scroll position saved in onPause as the first visible flat position.
        listview.setSelectionFromTop(sp.getInt("mtd.lst.pos", 0), 0)
        // Listeners are attached last so the expandGroup calls above do not trigger a clear and
        // resync for each group.
        setGroupListeners(listview)

        return b.create()

    }

    /** The "manage" button opens the layer manager, as the drawer's manage-layers entry does. */
    private fun onPositiveClick(di: DialogInterface, i: Int) {
        startActivity(Intent(requireContext(), ManageLayersListFragmentActivity::class.java))
        dismiss()
    }

    private fun onNeutralClick(di: DialogInterface, i: Int) {
        callback?.selectView(mapViewId)
        dismiss()
    }

    private fun setGroupListeners(listView: ExpandableListView) {
        listView.setOnGroupCollapseListener { i -> this.onGroupCollapsed(i) }
        listView.setOnGroupExpandListener { i: Int -> this.onGroupExpanded(i) }
    }

    private fun onGroupCollapsed(i: Int) {
        // Expanding or collapsing a group shifts the flat positions below it, so old checkmarks
        // would land on the wrong rows; they are cleared and rebuilt.
        clearCheckedItems()
        syncCheckedState()
    }

    private fun onGroupExpanded(i: Int) {
        clearCheckedItems()
        syncCheckedState()
    }

    private fun getPrefs(): SharedPreferences {
        return requireActivity().getPreferences(Context.MODE_PRIVATE)
    }

    override fun onPause() {
        val sp = getPrefs()
        sp.edit().let { ed ->
            val groupCount = adapter?.groupCount ?: 0
            val colGroups = HashSet<Int>()
            // Saves which groups are collapsed and the scroll position under the same keys that
            // onCreateDialog reads.
            for (i in 0 until groupCount) {
                if (!listview.isGroupExpanded(i)) {
                    colGroups.add(i)
                }
            }
            PrefsHelper.putIntegerSet(ed, "mtd.col.groups", colGroups)
            ed.putInt("mtd.lst.pos", listview.firstVisiblePosition)
            ed.apply()
        }
        super.onPause()
    }

    companion object
}
