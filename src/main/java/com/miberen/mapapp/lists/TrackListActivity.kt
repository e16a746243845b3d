/*
 * Lists tracks and folders from RouteListViewModel in a RecyclerView, and builds a new adapter
 * each time the view model publishes an item list. Folder rows show only an icon and a label.
 * Track rows ask GeoBitmapLoader for a thumbnail and show time, duration or on-map status, length,
 * an optional count and an optional distance. Checking rows goes through SelectableListAdapter
 * into the view model, whose selectionTitle starts or ends a contextual action mode. The sort
 * order is read from activity preferences in onCreate, written back in onPause, and the list is
 * refreshed in onResume.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.TrackDatabase
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.EditTrackActivity
import com.miberen.mapapp.GeoBitmapLoader
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.geo.DateFormatter
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide
import geo2.TrackInfo

/** Activity listing tracks, with thumbnails and an extra sort order by track length. */
class TrackListActivity : ItemListActivity() {

    override val viewModel: RouteListViewModel by viewModels()

    override fun onFolderConfirmed(id: Long) {
        viewModel.openFolder(id)
    }

    override fun refreshList() {
        // Turns the view model's set of selected leaf ids into the primitive LongArray that
        // TrackDatabase.showTracks takes.
        TrackDatabase.showTracks(this, viewModel.selectedLeafIds.toLongArray(), true)
    }

    override fun onItemOpened(itemId: Long) {
        // Opening a row for editing goes to EditTrackActivity, while a plain click on a track goes
        // to TrackDetailsFragmentActivity in setupAdapter; both pass the id under the "trackId"
        // extra.
        val intent = Intent(this, EditTrackActivity::class.java)
        intent.putExtra("trackId", itemId)
        startActivity(intent)
    }

    override val itemType: Int = 2

    /**
     * Looks up every row view once per holder, so binding a recycled row does no findViewById
     * calls.
     */
    private class TrackViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val thumbnail: SelectableImageView = itemView.findViewById(ResourceIds.image)
        val timeView: TextView = itemView.findViewById(ResourceIds.time)
        val countView: TextView = itemView.findViewById(ResourceIds.count)
        val startView: TextView = itemView.findViewById(ResourceIds.startText)
        val nameView: TextView = itemView.findViewById(ResourceIds.name)
        val endView: TextView = itemView.findViewById(ResourceIds.endText)
        val lengthView: TextView = itemView.findViewById(ResourceIds.auxText1)
        val detailsView: TextView = itemView.findViewById(ResourceIds.auxText2)
        val distanceView: TextView = itemView.findViewById(ResourceIds.dist)

        /**
         * Copies the checked state into each text view's selected state, so their selected styling
         * follows the row; the thumbnail is handled separately through bindSelectableViewHolder.
         */
        override fun onCheckedChanged(checked: Boolean) {
            timeView.isSelected = checked
            startView.isSelected = checked
            nameView.isSelected = checked
            endView.isSelected = checked
            lengthView.isSelected = checked
            detailsView.isSelected = checked
            countView.isSelected = checked
            distanceView.isSelected = checked
        }
    }

    private class TrackListAdapter(
        ctx: Context,
        trackInfos: MutableList<TrackInfo>,
        selectionChangeListener: SelectableListAdapter.SelectionListener<TrackInfo>,
        checkedIds: Set<Long>?
    ) : SelectableListAdapter<TrackInfo>(ctx, trackInfos, selectionChangeListener, checkedIds) {

        /**
         * When the loader reports an invalidation for a known position, only that row is rebound;
         * a position of -1 rebinds the whole list, and a callback with invalidated false changes
         * nothing.
         */
        private val thumbnailLoader =
            GeoBitmapLoader(ctx) { invalidated: Boolean, position: Int ->
                if (invalidated) {
                    if (position != -1) {
                        notifyItemChanged(position)
                    } else {
                        notifyDataSetChanged()
                    }
                }
            }
        /**
         * A single Measurement is shared by the length and distance formatting of every row.
         */
        private val distanceFormatter = Measurement()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
            val v = getLayoutInflater().inflate(LayoutIds.trackListItem, parent, false)
            return TrackViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder in this adapter creates only
            // TrackViewHolder instances.
            val holder = viewHolder as TrackViewHolder
            val item = items[position]

            holder.startView.text = item.label

            // Holders are reused between folder and track rows, so every view hidden here is made
            // visible again or set conditionally in the track branch below.
            if (item.enabled) {
                // folder entries only show an icon and a label
                holder.thumbnail.setImageDrawable(
                    ContextCompat.getDrawable(
                        getContext(),
                        DrawableResIds.folder
                    )
                )
                holder.thumbnail.visibility = View.VISIBLE
                holder.nameView.setText(StringRes.folder)
                holder.nameView.visibility = View.VISIBLE

                holder.timeView.visibility = View.GONE
                holder.countView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
                holder.lengthView.visibility = View.GONE
                holder.endView.visibility = View.GONE
                holder.detailsView.visibility = View.GONE

            } else {
                // The position is passed so the loader callback can rebind just this row; a null
                // result hides the thumbnail until that rebind asks again.
                val thumb: Bitmap? =
                    thumbnailLoader.getTrackBitmap(getContext(), item.id, holder.thumbnail, position)
                holder.thumbnail.visibility = if (thumb != null) {
                    holder.thumbnail.setImageBitmap(thumb)
                    View.VISIBLE
                } else View.GONE
                holder.timeView.text = DateFormatter.formatDateTime(item.getTime())
                holder.timeView.visibility = View.VISIBLE
                holder.countView.setStringOrHide(item.getLabel3())
                holder.nameView.setStringOrHide(item.getDescription())
                // The end text shows the track duration, unless the track is shown on the map, in
                // which case a status string replaces it.
                if (!item.isShowOnMap()) {
                    holder.endView.text = UnitFormatter.formatSeconds(item.getDuration())
                } else {
                    holder.endView.setText(StringRes.showingOnMap)
                }
                holder.endView.visibility = View.VISIBLE
                // The distance is formatted with its unit first and then put into the lengthValue
                // string template.
                holder.lengthView.text = getContext().getString(
                    StringRes.lengthValue,
                    UnitFormatter.formatDistanceDefault(item.getDistance(), distanceFormatter).formatWithValue(getContext())
                )
                holder.lengthView.visibility = View.VISIBLE
                // The count line appears only when getWidth() is at least 2: a width of 3 shows
                // the plural count string with 3, and a width of 1 hides the line.
                holder.detailsView.visibility = if (!item.enabled && item.getWidth() >= 2) {
                    holder.detailsView.text = getContext().resources.getQuantityString(
                        PluralResources.count,
                        item.getWidth(),
                        item.getWidth()
                    )
                    View.VISIBLE
                } else View.GONE
                // The "dist" extra must be stored as a Double for this cast to work; rows without
                // the extra hide the distance view.
                if (item.hasExtra("dist")) {
                    holder.distanceView.text = UnitFormatter.formatDistanceDefault(
                        (item.getExtra("dist") as Double),
                        distanceFormatter
                    )
                        .formatWithValue(getContext())
                    holder.distanceView.visibility = View.VISIBLE
                } else {
                    holder.distanceView.visibility = View.GONE
                }
            }

            // Runs after both branches, so folder and track rows get the same check binding, with
            // the thumbnail as the selectable view.
            bindSelectableViewHolder(holder, item.id, position, holder.thumbnail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result means no saved order, so the view model keeps its default; the key must
        // match the one written in onPause.
        val orderModeNew = loadOrderMode("trackListSortOrder")
        if (orderModeNew != null) {
            viewModel.sortOrder = orderModeNew
        }

        // Each emission rebuilds the menu, so onPrepareOptionsMenu checks hasLocation again, and
        // rebuilds the adapter; the list is assumed to be non-null.
        viewModel.getItemsData().observe(this) { items ->
            invalidateOptionsMenu()
            setupAdapter(items!!)
        }

        viewModel.selectionTitle.observe(this) { selectionTitle ->
            if (selectionTitle != null) {
                // An action mode that is already open is reused, so a title change does not start
                // a second one; a null title ends it and clears the reference, so the next
                // selection starts a fresh one.
                actionMode = actionMode ?: startSupportActionMode(TrackActionModeCallback())
                actionMode?.setTitle(selectionTitle)
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Runs after the base class has built the menu and adds one sort choice specific to
        // tracks.
        val subMenu = subMenuOrderBy
        subMenu.add(Menu.NONE, OPT_SORT_TRACK_LEN, Menu.NONE, StringRes.trackLength)
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == OPT_SORT_TRACK_LEN) {
            // Only the view model's order changes here; the choice is saved by onPause.
            viewModel.sortOrder = ItemListViewModel.SortOrder.TrackLength
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        val editor = getPreferences(Context.MODE_PRIVATE).edit()
        editor?.let {
            // The enum ordinal is stored, so reordering the SortOrder entries would change which
            // order a saved value restores.
            it.putInt("trackListSortOrder", viewModel.sortOrder.ordinal)
            it.apply()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The base menu must contain OPT_ADD_FOLDER, because the found item is used without a null
        // check.
        val menuItem = menu.findItem(OPT_ADD_FOLDER)
        menuItem.setVisible(viewModel.hasLocation())
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume lets the list show changes made while another activity was in
        // front.
        viewModel.refresh()
    }

    private fun setupAdapter(trackInfos: MutableList<TrackInfo>) {
        val selectionListener = object : SelectableListAdapter.SelectionListener<TrackInfo> {
            // No click is filtered out before onItemClicked.
            override fun shouldIgnoreClick(clickedItem: TrackInfo): Boolean {
                return false
            }

            override fun onItemClicked(itemId: Long) {
                // An id with no matching item is ignored; a folder becomes the current item, and
                // any other item opens its details.
                viewModel.findItemById(itemId)?.also { clickedItem ->
                    if (clickedItem.enabled) {
                        viewModel.currentItem = clickedItem
                    } else {
                        val intent =
                            Intent(this@TrackListActivity, TrackDetailsFragmentActivity::class.java)
                        intent.putExtra("trackId", clickedItem.id)
                        startActivity(intent)
                    }
                }
            }

            override fun onSelectionChanged(checkedIDs: Set<Long>, item: TrackInfo?) {
                viewModel.onItemChecked(checkedIDs, item)
                // Invalidating makes onPrepareActionMode check the single-selection rule again
                // after each change.
                actionMode?.invalidate()
            }
        }

        // The scroll position is saved before the adapter is replaced and restored after, so a
        // rebuild does not jump back to the top.
        saveFirstVisiblePosition()
        // The view model's checkedIds are handed to the new adapter, so checked rows survive the
        // rebuild.
        recyclerView.adapter = TrackListAdapter(this, trackInfos, selectionListener, viewModel.checkedIds).apply {
            // A long click switches into selection mode, and multi-select then lets several rows
            // be checked.
            setSelectionMode(SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode)
            setMultiSelect(true)
        }
        scrollToSavedPosition()
    }

    private inner class TrackActionModeCallback(title: String? = null) :
        SelectionActionCallback(this@TrackListActivity, recyclerView, title) {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            // Both actions are shown in the bar when there is room.
            menu.add(Menu.NONE, OPT_SHOW_ON_MAP, 20, StringRes.showOnMap).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, OPT_SHOW_HISTORY, 21, StringRes.showHistory).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Both actions need exactly one selected leaf: with two selected tracks, or none, they
            // are disabled.
            val enabled = viewModel.selectedLeafIds.size == 1
            menu.findItem(OPT_SHOW_ON_MAP).isEnabled = enabled
            menu.findItem(OPT_SHOW_HISTORY).isEnabled = enabled
            return super.onPrepareActionMode(actionMode, menu)
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                OPT_SHOW_ON_MAP -> {
                    // The boolean is the only difference between the two actions: false for
                    // show-on-map and true for show-history.
                    viewModel.showSelectedItem(this@TrackListActivity, false)
                    true
                }

                OPT_SHOW_HISTORY -> {
                    viewModel.showSelectedItem(this@TrackListActivity, true)
                    true
                }

                else -> super.onActionItemClicked(actionMode, menuItem)
            }
        }
    }

    companion object {
        /**
         * These ids must not collide with the base class's menu ids, because onOptionsItemSelected
         * and onActionItemClicked tell items apart by id alone.
         */
        private const val OPT_ADD_FOLDER = 133
        private const val OPT_SORT_TRACK_LEN = 135
        private const val OPT_SHOW_ON_MAP = 200
        private const val OPT_SHOW_HISTORY = 201
    }
}
