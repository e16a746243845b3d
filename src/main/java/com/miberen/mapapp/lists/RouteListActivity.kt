/*
 * Shows the stored routes in a selectable RecyclerView list backed by FolderListViewModel. Entries
 * with enabled set are drawn as folders, and the rest are drawn as routes with a thumbnail, date,
 * summary and distances. onCreate observes the view model's item data, rebuilding RouteListAdapter
 * on each emission. It also observes the selection title, which starts or finishes a
 * RouteActionModeCallback action mode. Clicks, checks and dialog results flow back into the view
 * model, and the action mode offers tracking, editing and deleting only while exactly one leaf is
 * selected. The sort order is read from activity preferences in onCreate and written back in
 * onPause, and the data is reloaded on every onResume.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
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
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.GeoBitmapLoader
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TrackingStarter
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import geo2.RouteInfo
import app.dialog2.ConfirmDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide

/**
 * List of the stored routes.
 */
class RouteListActivity : ItemListActivity(), EnterMultiTextDialogFragment.EnterMultiTextListener,
    ConfirmDialogFragment.ResultListener {

    /**
     * Obtained through the viewModels delegate, so the same instance outlives configuration
     * changes and keeps the checked ids, selected leaf ids and sort order that the rest of this
     * class reads.
     */
    override val viewModel: FolderListViewModel by viewModels()

    override val itemType: Int = 3

    override fun onFolderConfirmed(id: Long) {
        viewModel.openFolder(id)
    }

    /**
     * Does not rebuild the list itself: it brings the map activity forward with a view request
     * carrying every selected leaf id as a long array, and FLAG_ACTIVITY_SINGLE_TOP reuses that
     * activity if it is already on top.
     */
    override fun refreshList() {
        val intent = Intent(this, MapAppSpecificsProvider.getSpecifics(this).mapActivity)
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", viewModel.selectedLeafIds.toLongArray())
        startActivity(intent)
    }

    /**
     * Ids that the view model cannot resolve are ignored, so no dialog opens for them.
     */
    override fun onItemOpened(itemId: Long) {
        viewModel.findItemById(itemId)?.let { routeInfo ->
            DialogHelper.showDialogIfAlive(
                this, RouteDialogs.createRouteDialog(this, routeInfo, 4)
            )
        }
    }

    /**
     * Builds a new adapter for every emission of the item data. The view model's checked ids are
     * passed in so checks carry over to the new adapter, and the scroll position is kept across
     * the swap.
     */
    private fun setupRouteList(routeItems: List<RouteInfo>) {
        val listener = object : SelectableListAdapter.SelectionListener<RouteInfo> {
            // Returning false for every item means no click is ignored.
            override fun shouldIgnoreClick(clickedItem: RouteInfo): Boolean {
                return false
            }

            // Enabled entries are the ones drawn as folders, and clicking one makes it the view
            // model's current item. Any other entry opens the route details screen with a
            // one-element id array.
            override fun onItemClicked(id: Long) {
                val routeInfo = viewModel.findItemById(id)
                if (routeInfo != null) {
                    if (routeInfo.enabled)
                        viewModel.currentItem = routeInfo
                    else {
                        val intent = Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java)
                        intent.putExtra("routeIds", longArrayOf(routeInfo.id))
                        startActivity(intent)
                    }
                }
            }

            // Invalidating the action mode makes onPrepareActionMode run again, so the actions
            // follow the new selection size.
            override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: RouteInfo?) {
                viewModel.onItemChecked(checkedIDs, clickedItem)
                actionMode?.invalidate()
            }
        }

        // The position is captured before the adapter is replaced, because a new adapter resets
        // the RecyclerView's scroll; it is reapplied right after.
        saveFirstVisiblePosition()
        // toMutableList copies the observed list, so the adapter works on its own list instance.
        this.recyclerView.adapter = RouteListAdapter(this, routeItems.toMutableList(), listener, viewModel.checkedIds)
            .apply {
                setSelectionMode(SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode)
                setMultiSelect(true)
            }
        scrollToSavedPosition()
    }

    override fun onMultiTextEntered(
        actionCode: Int,
        values: Array<String>,
        extra: Bundle
    ) {
        // Only action code 4 is handled, and only when the extras carry the parent id under
        // ret.itemId. values[0] and values[1] are both read, so the dialog must return at least
        // two values.
        when (actionCode) {
            4 -> {
                if (extra.containsKey("ret.itemId")) {
                    val parentId = extra.getLong("ret.itemId")
                    viewModel.createItem(parentId, values[0], values[1])
                }
            }
        }
    }

    /**
     * Results without extras are dropped. getLong yields 0 when routeId is absent. confirmDelete
     * packs its route id under this same key.
     */
    override fun onCheckResult(requestCode: Int, checked: Boolean, extra: Bundle?) {
        extra?.let {
            val routeId = it.getLong("routeId")
            viewModel.setItemFlag(routeId, checked)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored order, if loadOrderMode returns one, replaces the view model's order before the
        // data observer is registered.
        loadOrderMode("routeListSortOrder")?.let { viewModel.sortOrder = it }

        // Each emission invalidates the options menu so onPrepareOptionsMenu checks hasLocation
        // again, and it rebuilds the adapter. A null list would throw at the !! assertion.
        viewModel.getItemsData().observe(this) { routes ->
            invalidateOptionsMenu()
            setupRouteList(routes!!)
        }

        // a non-null title means that items are selected
        viewModel.selectionTitle.observe(this) { title ->
            if (title != null) {
                // An active action mode is reused, so a growing or shrinking selection only
                // changes its title. A new one starts only when none is active.
                actionMode = actionMode ?: startSupportActionMode(RouteActionModeCallback())
                actionMode?.title = title
            } else {
                // Clearing the field after finish lets the next non-null title start a fresh
                // action mode.
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * Adds sorting by route length.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // super must run first, because it creates subMenuOrderBy. onOptionsItemSelected maps the
        // added item 135 to RouteLength.
        subMenuOrderBy.add(Menu.NONE, 135, 0, StringRes.sortByLength)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == 135) {
            viewModel.sortOrder = ItemListViewModel.SortOrder.RouteLength
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The order is stored as its enum ordinal under the key onCreate reads. Reordering the
        // SortOrder constants would therefore change what a stored value means.
        getPreferences(Context.MODE_PRIVATE).edit()?.let { editor ->
            editor.putInt("routeListSortOrder", viewModel.sortOrder.ordinal)
            editor.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The findItem result is used without a null check, so item 133 must already exist in the
        // menu built by the base class.
        menu.findItem(133).isVisible = viewModel.hasLocation()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume, not only on create, refreshes the data after returning from
        // any screen opened from this list.
        viewModel.reload()
    }

    /**
     * List item view-holder.
     */
    private class RouteViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val thumbnailView: SelectableImageView = itemView.findViewById(ViewIds.thumbnail)
        val dateView: TextView = itemView.findViewById(ViewIds.date)
        val nameView: TextView = itemView.findViewById(ViewIds.name)
        val durationView: TextView = itemView.findViewById(ViewIds.duration)
        val footerView: View = itemView.findViewById(ViewIds.footer)
        val countView: TextView = itemView.findViewById(ViewIds.count)
        val pointsView: TextView = itemView.findViewById(ViewIds.points)
        val distanceView: TextView = itemView.findViewById(ViewIds.distance)

        /**
         * Mirrors the checked state into the selected state of all six text views. The thumbnail
         * and footer are not touched here.
         */
        override fun onCheckedChanged(checked: Boolean) {
            dateView.isSelected = checked
            nameView.isSelected = checked
            durationView.isSelected = checked
            countView.isSelected = checked
            pointsView.isSelected = checked
            distanceView.isSelected = checked
        }
    }

    /**
     * Adapter for the route list items.
     */
    private class RouteListAdapter(
        ctx: Context,
        routeInfos: MutableList<RouteInfo>,
        selectionChangeListener: SelectableListAdapter.SelectionListener<RouteInfo>,
        checkedIds: Set<Long>?
    ) : SelectableListAdapter<RouteInfo>(ctx, routeInfos, selectionChangeListener, checkedIds) {

        /**
         * One Measurement instance serves every distance formatted by this adapter.
         */
        private val distanceFormatter = Measurement()

        /**
         * A failed load changes nothing. A known position redraws only that row, and NO_POSITION
         * falls back to redrawing the whole list.
         */
        private val thumbnailLoader: GeoBitmapLoader = GeoBitmapLoader(ctx) { success, position ->
            if (success) {
                if (position != RecyclerView.NO_POSITION)
                    notifyItemChanged(position)
                else
                    notifyDataSetChanged()
            }
        }

        /**
         * Always create view-holder instances of [RouteViewHolder]
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val view = getLayoutInflater().inflate(LayoutIds.listItemRoute, parent, false)
            return RouteViewHolder(view)
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates RouteViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRouteItem(holder as RouteViewHolder, position)
        }

        fun bindRouteItem(holder: RouteViewHolder, position: Int) {
            val route = items[position]

            holder.nameView.text = route.label

            // Rows are recycled, so both branches set the visibility of every optional view.
            // Otherwise a folder row could keep the date or footer of a route row. Folders get a
            // fixed icon and the folder label in the duration slot.
            if (route.enabled) {
                val iconId = DrawableIds.folder
                holder.thumbnailView.setImageDrawable(
                    ContextCompat.getDrawable(
                        getContext(),
                        iconId
                    )
                )
                holder.thumbnailView.visibility = View.VISIBLE

                holder.dateView.visibility = View.GONE

                holder.durationView.setText(StringRes.folder)
                holder.durationView.visibility = View.VISIBLE

                holder.footerView.visibility = View.GONE

            } else {
                // The holder's view and position go to the loader along with the route id. A null
                // bitmap hides the thumbnail rather than leaving a recycled row's image visible.
                val bitmap = thumbnailLoader.getRouteBitmap(getContext(), route.id, holder.thumbnailView, position)
                if (bitmap != null) {
                    holder.thumbnailView.setImageBitmap(bitmap)
                    holder.thumbnailView.visibility = View.VISIBLE
                } else
                    holder.thumbnailView.visibility = View.GONE

                holder.dateView.text = DateFormatter.formatDateTime(route.time)
                holder.dateView.visibility = View.VISIBLE

                holder.durationView.setStringOrHide(route.summary)

                holder.footerView.visibility = View.VISIBLE

                val ctx = getContext()
                // countView shows the route's total distance, while distanceView below shows the
                // separate dist extra only when the route has one.
                holder.countView.text = ctx.getString(
                    StringRes.distanceText,
                    UnitFormatter.formatDistanceDefault(route.totalDistance, distanceFormatter).formatWithValue(ctx)
                )

                holder.pointsView.apply {
                    if (route.enabled) {
                        visibility = View.GONE
                    } else {
                        // timeSeconds is passed twice: once to choose the plural form, and once as
                        // the format argument.
                        val s = this@RouteListAdapter.getContext().resources.getQuantityString(
                            PluralResources.durationSeconds,
                            route.timeSeconds,
                            route.timeSeconds
                        )
                        text = s
                        visibility = View.VISIBLE
                    }
                }

                // The dist extra must be stored as a Double; any other type throws
                // ClassCastException at the cast.
                if (route.hasExtra("dist")) {
                    holder.distanceView.text = UnitFormatter.formatDistanceDefault(
                        route.getExtra("dist") as Double,
                        distanceFormatter
                    ).formatWithValue(getContext())
                    holder.distanceView.visibility = View.VISIBLE
                } else
                    holder.distanceView.visibility = View.GONE
            }

            // Runs after both branches, so folders and routes alike hand their id, position and
            // thumbnail view to the base adapter's selection binding.
            bindSelectableViewHolder(holder, route.id, position, holder.thumbnailView)
        }
    }

    /**
     * Action-mode callback for this activity.
     */
    private inner class RouteActionModeCallback(item: String? = null) :
        SelectionActionCallback(this@RouteListActivity, recyclerView, item) {

        /**
         * Edit entry 202 is supplied through menuEntries, while 200 and 204 are added directly in
         * onCreateActionMode.
         */
        private val menuItems = listOf(
            SelectionActionCallback.MenuEntry(202, StringRes.edit)
        )

        override val menuEntries: List<SelectionActionCallback.MenuEntry>
            get() = menuItems

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)

            menu.add(Menu.NONE, 200, 1, StringRes.startTracking)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 204, 7, StringRes.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // The actions apply only when exactly one leaf is selected. With zero or two selected,
            // start and delete are hidden, and edit stays visible but disabled.
            val enabled = viewModel.selectedLeafIds.size == 1

            menu.findItem(200)?.isVisible = enabled
            menu.findItem(202)?.isEnabled = enabled
            menu.findItem(204)?.isVisible = enabled

            return super.onPrepareActionMode(actionMode, menu)
        }

        /**
         * Handles the actions for the single selected route.
         */
        override fun onActionItemClicked(
            actionMode: ActionMode,
            menuItem: MenuItem
        ): Boolean {
            val res: Boolean
            when (menuItem.itemId) {
                200 -> {
                    // firstOrNull guards against the selection having emptied after the menu was
                    // last prepared.
                    val routeId = viewModel.selectedLeafIds.firstOrNull()
                    if (routeId != null) {
                        // The binder is read once into a local, so the null check and the
                        // startRouting call use the same service.
                        val locationBinder = locationTracker
                        val tracker = locationBinder?.service
                        if (tracker != null) {
                            // The map is opened and this list closed only if routing actually
                            // started. If no tracker service is bound, nothing happens.
                            if (TrackingStarter.startRouting(this@RouteListActivity, tracker, routeId)) {
                                // refreshList brings up the map with the selected ids before this
                                // activity finishes.
                                refreshList()
                                finish()
                            }
                        }
                    }
                    res = true
                }
                202 -> {
                    // Builds the same intent shape as refreshList, but requests the edit view for
                    // the first selected id only.
                    viewModel.selectedLeafIds.firstOrNull()?.let {
                        val intent = Intent(this@RouteListActivity, MapAppSpecificsProvider.getSpecifics(this@RouteListActivity).mapActivity)
                        intent.action = Intent.ACTION_VIEW
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
                        intent.putExtra("routeIds", longArrayOf(it))
                        startActivity(intent)
                    }
                    res = true
                }
                204 -> {
                    // This only opens the confirmation dialog; nothing is removed here.
                    val trackId = viewModel.selectedLeafIds.firstOrNull()
                    if (trackId != null) {
                        confirmDelete(trackId)
                    }
                    res = true
                }
                else -> res = super.onActionItemClicked(actionMode, menuItem)
            }
            return res
        }

        /**
         * Shows the confirmation dialog for the given route.
         */
        private fun confirmDelete(routeId: Long) {
            // The message shows the first selected item's label, or an empty string if that item
            // is null. The extras bundle carries routeId from the caller, not the fetched item's
            // id, under the key onCheckResult reads.
            viewModel.getFirstSelectedItem { item ->
                val dlg = ConfirmDialogFragment()
                val args = Bundle().apply {
                    val text = item?.label.orEmpty()
                    putString("msg", this@RouteListActivity.getString(StringRes.deleteRouteMessage, text))
                    putString("bt.pos.txt", this@RouteListActivity.getString(android.R.string.copy))
                    putString("cb.text", this@RouteListActivity.getString(StringRes.checkboxText))
                    val pltBundle = Bundle()
                    pltBundle.putLong("routeId", routeId)
                    putBundle("com.miberen.mapapp.ptbundle", pltBundle)
                }
                dlg.arguments = args
                DialogHelper.showDialogIfAlive(this@RouteListActivity, dlg)
            }
        }
    }
}
