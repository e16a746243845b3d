/*
 * Shows search results grouped by category in an expandable list with multiple selection, and
 * opens the results the user ticks. onCreate reads the search manager's last or pending snapshot
 * and an optional location argument, onCreateView inflates and wires the views, and
 * onActivityCreated builds the adapter, expands every group and fills the location header. Child
 * clicks toggle the checked state and start, update or finish a support action mode. Its single
 * item gathers the checked results and either hands them to the hosting activity or starts the
 * search results activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import app.bulkdownload.SearchManager
import app.geo.UnitFormatter
import geo.search.ReverseGeocoder
import geo.search.SearchResult

class SearchResultsFragment : Fragment(), ExpandableListView.OnChildClickListener {

    companion object

    /**
     * Stays null when no snapshot exists; onActivityCreated then returns before the adapter is
     * assigned.
     */
    private var searchResults: ArrayList<SearchCategory>? = null
    private lateinit var rootView: RelativeLayout
    private lateinit var listView: ExpandableListView
    private lateinit var adapter: SearchResultsAdapter
    private lateinit var locContainer: View
    private lateinit var locLabel: TextView
    private lateinit var tvLoc: TextView
    private var location: Location? = null
    private var embeded = false
    private lateinit var coordStringProvider: LocationFormatter

    private lateinit var inflater: LayoutInflater
    private lateinit var footer: LinearLayout

    /**
     * Non-null while the selection action mode is showing; reset to null when the selection
     * becomes empty.
     */
    private var actionMode: ActionMode? = null

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Item id 1 is the id matched in onActionItemClicked.
            menu.add(Menu.NONE, 1, Menu.NONE, StringRes.showResults).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val checkedResults = collectCheckedResults()
            // With nothing checked the click is not handled and nothing opens.
            if (checkedResults.size == 0) return false

            return when (item.itemId) {
                1 -> {
                    openResults(checkedResults)
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    /**
     * Collect the current selected [SearchResult]s from the list.
     */
    private fun collectCheckedResults(): ArrayList<SearchResult> {
        val results = ArrayList<SearchResult>()
        // Keys are flat positions, and entries can remain with a false value after unchecking, so
        // each value is tested before its key is used.
        val checkedItems = listView.checkedItemPositions
        for (i in 0 until checkedItems.size()) {
            if (checkedItems.valueAt(i)) {
                val key = checkedItems.keyAt(i)
                // The cast holds because only onChildClick checks items, so every checked position
                // is a child row, not a group header.
                val listItem: SearchResult = listView.getItemAtPosition(key) as SearchResult
                results.add(listItem)
            }
        }
        return results
    }

    /**
     * Get the flat position (which is much easier to work with as the group/child stuff)
     *
     * @param groupPosition The group position.
     * @param childPosition The child position (in the group).
     */
    private fun getFlatPosition(groupPosition: Int, childPosition: Int): Int {
        // Flat positions count group header rows, so with group 0 expanded to 3 children, group 1
        // child 0 is flat position 5 (headers at 0 and 4).
        val packedPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)
        return listView.getFlatListPosition(packedPos)
    }

    /**
     * Open a given list of [SearchResult]s
     */
    private fun openResults(results: ArrayList<SearchResult>?) {
        if (results == null || results.size == 0) return

        val ctx = activity

        // Only when embeded is true and the activity implements the listener are the results
        // passed directly; otherwise a new activity is started.
        if (embeded && ctx is WaypointListFragment.ItemActionListener) {
            ctx.onSearchResultsOpen(results)
        } else {
            val intent = Intent(ctx, MapAppSpecificsProvider.getSpecifics(ctx).searchResultsActivity)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            // The list is passed under the "searchResults" extra for the receiving activity.
            intent.putParcelableArrayListExtra("searchResults", results)
            startActivity(intent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutIds.searchResults, container, false) as RelativeLayout
        listView = rootView.findViewById(android.R.id.list)
        listView.setOnChildClickListener(this)
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE

        listView.emptyView = rootView.findViewById(android.R.id.empty)
        locContainer = rootView.findViewById(ViewIds.loc_container)
        locLabel = rootView.findViewById(ViewIds.label)
        tvLoc = rootView.findViewById(ViewIds.tv)
        footer = rootView.findViewById(ViewIds.ll)

        // Kept for the adapter, which is built later in onActivityCreated.
        this.inflater = inflater

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = activity ?: return
        val sr = searchResults ?: return

        var checkLicense = AppHelper.checkLicense(ctx.application)
        adapter = SearchResultsAdapter(ctx, inflater, sr, coordStringProvider, checkLicense)
        listView.setAdapter(adapter)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        // Expanding every group keeps all children in the flat list, so the flat positions used
        // for checking stay consistent.
        for (i in sr.indices) {
            listView.expandGroup(i)
        }

        location?.also {
            if (it.hasAccuracy()) {
                // The label text is replaced only when the fix reports an accuracy.
                locLabel.text = "${getString(StringRes.accuracyLabel, UnitFormatter.formatPlusMinus(it.accuracy, null))}:"
            }

            val appCtx = requireContext()
            // The container becomes visible only inside this callback, once either an address or
            // formatted coordinates are available.
            ReverseGeocoder.reverseGeocode(appCtx, it.latitude, it.longitude) { addressName ->
                // fall back to the formatted coordinates when no address was found
                val locTextVal = if (addressName == null || addressName.isBlank()) {
                    coordStringProvider.formatLocationWithType(appCtx, it, " ")
                } else addressName

                tvLoc.text = locTextVal
                locContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val flatPosition = getFlatPosition(groupPosition, childPosition)
        // Toggles the checked state by flat position; returning false leaves the click unconsumed.
        listView.setItemChecked(flatPosition, !listView.isItemChecked(flatPosition))
        updateActionMode()
        return false
    }

    private fun updateActionMode() {
        val selectedItems = listView.checkedItemIds
        if (selectedItems.isNotEmpty()) {
            if (actionMode == null) {
                // The mode is started once; later clicks only refresh its title.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            }
            actionMode?.also {
                // The title shows how many checked ids the list reports.
                it.title = selectedItems.size.toString()
                it.invalidate()
            }

        } else {
            actionMode?.also {
                it.finish()
                // Clearing the reference lets the next selection start a fresh action mode.
                actionMode = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also {
            // The location is optional; without the "loc.prc" argument the header stays hidden.
            location = arguments?.getParcelable("loc.prc")
        }

        val ctx = requireContext()
        val searchManager = SearchManager.getInstance(ctx)!!
        // The last snapshot is preferred, with the pending one as fallback; if both are null the
        // list gets no adapter.
        var sr = searchManager.lastSnapshot

        if (sr == null) {
            sr = searchManager.pendingSnapshot
        }

        searchResults = sr?.results
        // Set here because onCreate runs before onActivityCreated, where the adapter and the
        // coordinate fallback use it.
        coordStringProvider = CoordFormatFactory.fromPreferences(ctx)
    }
}
