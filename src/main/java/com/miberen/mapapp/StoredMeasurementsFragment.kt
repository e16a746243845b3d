/*
 * Shows the measurements held in MeasurementStore as a list with map thumbnails, and offers open,
 * export, rename and delete for the selected entry through a contextual action mode. onCreateView
 * queries the store on the IO dispatcher and then builds the adapter on the main thread. Selection
 * changes from the adapter come back through onSelectionChanged, which starts, retitles or ends
 * the action mode. Delete and rename open dialogs tagged with request codes 2 and 3, and their
 * answers return through onDialogResult and onNameEntered. The actionMode field is the shared
 * state: it is non-null only while the action bar is shown.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.MeasurementStore
import app.dialog2.AlertDialogFragment
import app.dialog2.DbItemsFragment
import app.dialog2.NameInputDialog
import app.geo.DateFormatter
import app.geo.DialogHelper
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.ThemeColors
import geo2.ShapeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Show stored measurements.
 */
class StoredMeasurementsFragment : Fragment(), SelectableListAdapter.SelectionListener<ShapeItem>,
    AlertDialogFragment.Callback, NameInputDialog.OnNameEnteredListener {

    /**
     * Set in onCreateView. Every handler below casts its adapter to StoredMeasurementsAdapter, so
     * setupAdapter must have run before any selection or dialog callback arrives.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * updateActionMode tests this for null to decide whether to start a new action mode or only
     * retitle the current one.
     */
    private var actionMode: ActionMode? = null

    /**
     * Obtained in onCreateView; the delete and rename callbacks use it, so they depend on the view
     * having been created first.
     */
    private lateinit var measureMan: MeasurementStore

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.frag_stored_measurements, container, false)

        val c = requireContext()
        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(c)

        emptyView = view.findViewById(R.id.tv_empty)

        measureMan = MeasurementStore.getInstance(c)

        // The store query runs on the IO dispatcher and the adapter is built back on the main
        // thread. The empty view is only ever made visible here, never hidden, so its hidden state
        // comes from the layout.
        CoroutineScope(Dispatchers.Main).launch {
            val measurements = withContext(Dispatchers.IO) {
                measureMan.queryMeasurements()
            }
            setupAdapter(c, measurements)
            if (measurements.isEmpty()) emptyView.visibility = View.VISIBLE
        }

        return view
    }

    /**
     * Setup the adapter for the given measurements.
     *
     * @param measurements List<ShapeItem>
     */
    private fun setupAdapter(context: Context, measurements: MutableList<ShapeItem>) {
        // Builds a fresh adapter around the given list with this fragment as selection listener.
        // Replacing the adapter also drops any selection the previous one held.
        val adapter = StoredMeasurementsAdapter(
            context,
            measurements,
            this
        )
        // Single-click selection without multi-select keeps one item selected at a time, which
        // suits the open, export and rename actions, since they act only when exactly one item is
        // selected.
        adapter.setSelectionMode(SelectableListAdapter.SelectionMode.SingleClickSelect)
        adapter.setMultiSelect(false)

        recyclerView.adapter = adapter
    }

    private class StoredMeasurementsAdapter(
        ctx: Context, measurements: MutableList<ShapeItem>, selectionListener: SelectableListAdapter.SelectionListener<ShapeItem>
    ) : SelectableListAdapter<ShapeItem>(ctx, measurements, selectionListener) {

        /**
         * The loader reports which row its bitmap belongs to. An index of -1 refreshes the whole
         * list, any other index redraws just that row, and a failed load redraws nothing.
         */
        private val bitmapLoader = GeoBitmapLoader(ctx) { success, index ->
            if (success) {
                if (index != -1) {
                    notifyItemChanged(index)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Style for distance measurements: the line paint is used for the path, and the endpoints
         * are drawn with the same paint.
         */
        private val lineStyle =
            TileMapRenderer.RouteStyle(ThemeColors.linePaint(ctx), true, Color.BLUE, Color.BLUE).apply {
                endpointPaint.set(ThemeColors.linePaint(ctx))
            }
        /**
         * Style for area measurements: the shape is filled with the fill paint and outlined with a
         * line paint recoloured from area_outline and widened to stroke_width.
         */
        private val areaStyle =
            TileMapRenderer.RouteStyle(ThemeColors.fillPaint(ctx), true, Color.BLUE, Color.BLUE).apply {
                val paint = ThemeColors.linePaint(ctx)
                paint.color = ContextCompat.getColor(ctx, res.R.color.area_outline)
                paint.strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
                outlinePaint = paint
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                getLayoutInflater().inflate(R.layout.listitem_stored_measurement, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ViewHolder, position)
        }

        fun bindItem(holder: ViewHolder, pos: Int) {
            val p = items[pos]
            // An item with pointCount 0 is drawn and labelled as a distance; any other count, for
            // example 4, gets areaStyle and the area label.
            val routeStyle = if (p.pointCount == 0) lineStyle else areaStyle
            // pos is handed to the loader so its callback can refresh this row. A null result
            // hides the thumbnail instead of leaving an old image in a recycled row.
            val geoBitmap =
                bitmapLoader.getGeoPathBitmap(getContext(), p.polygon, holder.thumbnailView, pos, routeStyle)
            holder.thumbnailView.apply {
                if (geoBitmap != null) {
                    setImageBitmap(geoBitmap)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            holder.timeView.text = DateFormatter.formatDateTime(p.time)
            holder.typeView.text = getContext().getString(if (p.pointCount == 0) R.string.distance else R.string.area)
            holder.nameView.text = p.label

            val description = p.description
            // A null or blank description hides the view, so a recycled row never keeps the
            // previous item's text.
            if (!description.isNullOrBlank()) {
                holder.descriptionView.apply {
                    text = description
                    visibility = View.VISIBLE
                }
            } else {
                holder.descriptionView.visibility = View.GONE
            }

            // The item id, position and thumbnail go to the base class, which drives this row's
            // checked state.
            bindSelectableViewHolder(holder, p.id, pos, holder.thumbnailView)
        }

        private class ViewHolder(itemView: View) : CheckableViewHolder(itemView) {

            val thumbnailView: SelectableImageView = itemView.findViewById(R.id.iv_thumb)
            val timeView: TextView = itemView.findViewById(R.id.tv_time)
            val typeView: TextView = itemView.findViewById(R.id.tv_type)
            val nameView: TextView = itemView.findViewById(R.id.tv_name)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_desc)

            /**
             * Mirrors the checked state onto the text views' selected state, so their selector
             * styling follows the row's selection.
             */
            override fun onCheckedChanged(checked: Boolean) {
                timeView.isSelected = checked
                typeView.isSelected = checked
                nameView.isSelected = checked
                descriptionView.isSelected = checked
            }
        }
    }

    override fun onItemClicked(id: Long) {
    }

    /**
     * A click is ignored only when onMeasurementClicked returns true; here it always returns
     * false.
     */
    override fun shouldIgnoreClick(tag: ShapeItem): Boolean {
        return onMeasurementClicked(tag)
    }

    open fun onMeasurementClicked(clickedItem: ShapeItem): Boolean {
        return false
    }

    /**
     * Updates the action mode for the given selection.
     */
    fun updateActionMode(checkedIDs: Set<Long>, checkedObj: ShapeItem?) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                actionMode = (activity ?: return).startActionMode(ActionModeCallback())
                actionMode?.apply {
                    title = checkedIDs.size.toString()
                }
            } else {
                actionMode?.apply {
                    title = checkedIDs.size.toString()
                }
            }
        } else if (actionMode != null) {
            // Finishing leads to onDestroyActionMode, which posts a selection clear to run later
            // rather than clearing inline.
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, checkedObj: ShapeItem?) {
        updateActionMode(checkedIDs, checkedObj)
    }

    /**
     * Open is always shown in the bar; the other actions appear in the bar only if there is room.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            menu.add(Menu.NONE, MENU_ITEM_OPEN_ID, Menu.NONE, R.string.open)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(Menu.NONE, MENU_ITEM_EXPORT_ID, Menu.NONE, R.string.export)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, MENU_ITEM_EXPORT_GPX_ID, Menu.NONE, R.string.export_only)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, MENU_ITEM_RENAME_ID, Menu.NONE, R.string.rename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, MENU_ITEM_DELETE_ID, Menu.NONE, res.R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        /**
         * Open returns early. The export variants and rename act only when exactly one item is
         * selected, and otherwise still consume the click. Delete takes every selected id. Unknown
         * ids return false so they are left unhandled.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            val id = item.itemId

            if (id == MENU_ITEM_OPEN_ID) {
                openMeasurement()
                return true
            }

            val dialogToShowReqCode: Int

            val dialogToShow: DialogFragment
            val dialogBundle: Bundle
            if (id == MENU_ITEM_EXPORT_ID) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val selectedItems = adapter.selectedItems
                if (selectedItems.size == 1) {
                    showExportDialog(false, selectedItems.first())
                }
                return true
            } else if (id == MENU_ITEM_EXPORT_GPX_ID) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val selectedItems = adapter.selectedItems
                if (selectedItems.size == 1) {
                    showExportDialog(true, selectedItems.first())
                }
                return true
            } else if (id == MENU_ITEM_DELETE_ID) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val selectedIds = adapter.selectedIds.toTypedArray()
                if (selectedIds.isEmpty()) return true
                dialogToShow = AlertDialogFragment()
                dialogBundle = Bundle()
                // The ids to delete travel inside the dialog's returnData intent under
                // KEY_TO_DELETE. With request code 2 and this fragment as target, onDialogResult
                // receives them back.
                dialogBundle.putString("msg", getString(R.string.delete_measurement_question))
                dialogBundle.putInt("action", 2)
                val retData = Intent()
                retData.putExtra(KEY_TO_DELETE, selectedIds.toLongArray())
                dialogBundle.putParcelable("returnData", retData)
                dialogToShowReqCode = 2

                dialogToShow.arguments = dialogBundle
                @Suppress("DEPRECATION")
                dialogToShow.setTargetFragment(this@StoredMeasurementsFragment, dialogToShowReqCode)
                dialogToShow.show(requireActivity().supportFragmentManager, "dialog")
                return true
            } else if (id == MENU_ITEM_RENAME_ID) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val selectedItems = adapter.selectedItems
                if (selectedItems.size != 1) {
                    return true
                }
                val selectedItem = selectedItems.first()
                // The rename dialog is pre-filled with the current label and carries the item id.
                // Request code 3 is what onNameEntered checks for.
                dialogToShow = NameInputDialog()
                dialogBundle = Bundle().apply {
                    putString("title", getString(R.string.rename))
                    putString("name.sug", selectedItem.label)
                    putLongArray("itemIds", longArrayOf(selectedItem.id))
                    putInt("action", 3)
                }
                dialogToShowReqCode = 3

                dialogToShow.arguments = dialogBundle
                @Suppress("DEPRECATION")
                dialogToShow.setTargetFragment(this@StoredMeasurementsFragment, dialogToShowReqCode)
                dialogToShow.show(requireActivity().supportFragmentManager, "dialog")
                return true
            }

            return false
        }

        /**
         * Clearing is posted to the RecyclerView's queue, so it runs after this teardown returns
         * and no row stays highlighted once the bar closes.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            recyclerView.post { adapter.clearSelection() }
        }

        /**
         * Show the dialog for exporting the selected measurement.
         *
         * @param gpx If true, the dialog is opened in export-only mode.
         * @param item The selected measurement.
         */
        private fun showExportDialog(gpx: Boolean, item: ShapeItem) {
            // Export-only mode is flagged only for the gpx variant. Both variants pass the single
            // item id as a one-element array.
            val dialog = DbItemsFragment()
            val dialogArgs = Bundle().apply {
                if (gpx) {
                    putBoolean("export_only", true)
                }
                putInt("dbItemType", 11)
                putLongArray("dbItemIDs", longArrayOf(item.id))
            }
            dialog.arguments = dialogArgs
            DialogHelper.showInParent(this@StoredMeasurementsFragment, dialog)
        }

        /**
         * Open the activity showing the selected measurement.
         */
        private fun openMeasurement() {
            // Does nothing unless exactly one item is selected. The target activity class comes
            // from the app-specific provider, and the id travels under EXTRAS_KEY_MEASURE_INFO_ID.
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            val selectedItems = adapter.selectedItems

            if (selectedItems.size == 1) {
                val item = selectedItems.first()
                val appSpecifics = MapAppSpecificsProvider.getSpecifics(requireContext())
                val intent =
                    Intent(requireContext(), appSpecifics.getMeasurementActivityClass()).apply {
                        action = Intent.ACTION_VIEW
                        putExtra("com.miberen.view.what", "measurement")
                        putExtra(EXTRAS_KEY_MEASURE_INFO_ID, item.id)
                    }
                activity?.startActivity(intent)
            }
        }
    }

    /**
     * Only request code 2 is handled. Rows are removed only when the store reports at least one
     * deletion. Deleting the last remaining item leaves itemCount at 0, which reveals the empty
     * view.
     */
    override fun onDialogResult(requestCode: Int, returnData: Intent?) {
        // delete confirmation
        if (requestCode == 2) {
            if (returnData != null) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val ids = returnData.getLongArrayExtra(KEY_TO_DELETE)
                    ?.toTypedArray()

                if (ids != null) {
                    if (measureMan.deleteMeasurements(ids) > 0) {
                        adapter.removeItems(ids)
                    }

                    if (adapter.itemCount == 0) {
                        emptyView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onDialogNegative(requestCode: Int, returnData: Intent?) {
    }

    override fun onDialogDismissed(requestCode: Int) {
    }

    override fun onDialogNeutral(requestCode: Int) {
    }

    /**
     * Only the first id is used. If loadMeasurement returns null, nothing happens.
     */
    override fun onNameEntered(requestCode: Int, name: String?, ids: LongArray?, extras: Bundle?) {
        // rename
        if (requestCode == 3) {
            if (ids == null) {
                return
            }

            ids.firstOrNull()?.let { id ->
                measureMan.loadMeasurement(id)?.let { m ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // The label update and the fresh query both run on the IO dispatcher; a
                        // null name is stored as an empty string.
                        val measurements = withContext(Dispatchers.IO) {
                            m.label = name ?: ""
                            measureMan.updateMeasurement(m)
                            measureMan.queryMeasurements()
                        }
                        // The action mode is finished and the adapter rebuilt only while the
                        // fragment still has a context. The rebuilt adapter shows the new label
                        // with no selection.
                        context?.let {
                            actionMode?.finish()
                            actionMode = null
                            setupAdapter(it, measurements)
                        }
                    }
                }
            }
        }
    }

    /**
     * The delete and rename dialogs use the literal request codes 2 and 3, not these menu
     * constants.
     */
    companion object {

        // -------------------
        // Query keys
        // -------------------
        const val EXTRAS_KEY_MEASURE_INFO_ID = "measure_info_id"

        // ----------------------
        // Action mode ids
        // ----------------------
        private const val MENU_ITEM_OPEN_ID = 1

        private const val MENU_ITEM_DELETE_ID = 2

        private const val MENU_ITEM_RENAME_ID = 3

        private const val MENU_ITEM_EXPORT_ID = 4

        private const val MENU_ITEM_EXPORT_GPX_ID = 5

        // ----------------------
        // The keys
        // ----------------------
        const val KEY_TO_DELETE = "to_delete"
    }
}
