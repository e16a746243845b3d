package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import geo2.Identifiable

/**
 * The base class for simple checkable entry list.
 *
 * @param ctx The Context.
 * @param items The list of [Identifiable] items.
 * @param selectionListener The listener to inform on selection change.
 * @param initSelection Preset the selection. The set of object IDs.
 */
abstract class SelectableListAdapter<T : Identifiable>(
        private val ctx: Context,
        val items: MutableList<T>,
        selectionListener: SelectionListener<T>,
        initSelection: Set<Long>? = null)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SelectionListener<T> {
        /**
         * When the item was clicked and the list is NOT in selection mode.
         *
         * @param id The ID of the item.
         */
        fun onItemClicked(id: Long)

        /**
         * Check if the item is supposed to be ignored in selection change.
         *
         * @param item The item.
         * @return Ignore in selection change.
         */
        fun shouldIgnoreClick(item: T): Boolean


        /**
         * When the selection changed.
         *
         * @param currSelection The current collection of selected IDs.
         * @param itemClicked The item that was clicked.
         */
        fun onSelectionChanged(currSelection: Set<Long>, itemClicked: T?)
    }

    enum class SelectionMode {
        /**
         * Long click to switch to the selection mode, click to select/deselect.
         */
        LongCLickToSwitchSelectionMode,

        /**
         * Click to ALWAYS to select/deselect. The selection-mode is always active!
         */
        SingleClickSelect
    }

    /**
     * Ids of the selected items; the listener receives this live set, not a copy.
     */
    val selectedIds = HashSet<Long>()

    private val layoutInflater = LayoutInflater.from(ctx)

    private var inSelectionMode = false

    private var selectionMode = SelectionMode.LongCLickToSwitchSelectionMode

    private var multiSelect = true

    // when set, a long click that starts a new selection clears the previous selection first
    private var clearOnNewSelection = false

    init {
        // A non-empty initial selection starts the adapter in selection mode.
        if (initSelection?.isNotEmpty() == true) {
            selectedIds.addAll(initSelection)
            inSelectionMode = true
        }
    }

    /**
     * Add the OnClickListener and OnLongClickListener related to the [selectionMode].
     */
    private fun attachSelectionListeners(v: View, id: Long, position: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> bindMultiSelectListeners(v, id, position)
            SelectionMode.SingleClickSelect -> bindSingleSelectListeners(v, id, position)
        }
    }

    /**
     * Add the OnClickListener and OnLongClickListener to select/deselect (i.e. in selection mode) or to invoke listener.
     */
    private fun bindMultiSelectListeners(v: View, id: Long, position: Int) {
        val item = items[position]
        v.setOnClickListener {
            toggleMultiSelect(v, item, position)
        }
        // A long click only starts the selection mode; once it is active the long click is not
        // consumed.
        v.setOnLongClickListener {
            if (!inSelectionMode) {
                if (!selectedIds.contains(id)) {
                    // The full refresh is needed because rows other than the clicked one may lose
                    // their check mark.
                    if (clearOnNewSelection) {
                        selectedIds.clear()
                        notifyDataSetChanged()
                    }
                    selectedIds.add(id)
                    updateSelectionMode(position)

                    selectionListener.onSelectionChanged(selectedIds, item)
                }
                true
            } else false
        }
    }

    /**
     * Add the OnClickListener ONLY to select/deselect.
     */
    private fun bindSingleSelectListeners(v: View, id: Long, position: Int) {
        val item = items[position]
        v.setOnClickListener {
            toggleSingleSelect(v, item, position)
        }
    }

    /**
     * Leaves the selection mode when the last id is deselected and enters it when the first is
     * selected.
     */
    private fun updateSelectionMode(position: Int) {
        val nowSelectionMode = selectedIds.isNotEmpty()
        if (nowSelectionMode != inSelectionMode) {
            inSelectionMode = nowSelectionMode
            notifyItemChanged(position)
        }
    }

    private val selectionListener: SelectionListener<T> = selectionListener

    /**
     * Get the indices in the [items] list for the given array of IDs.
     *
     * @param ids The Array of IDs.
     * @return The list of indices.
     */
    private fun indicesOf(ids: Array<Long>): List<Int> {
        // Ids with no matching item are skipped; an id found in several items yields every index.
        val result = mutableListOf<Int>()
        ids.forEach { l ->
            items.forEachIndexed { i, o ->
                if (o.id == l) {
                    result.add(i)
                }
            }
        }
        return result
    }

    protected fun getContext(): Context {
        return ctx
    }

    protected fun getLayoutInflater() : LayoutInflater {
        return layoutInflater
    }

    val selectedItems: List<T>
        get() = itemsWithIds(selectedIds)

    /**
     * Set the selection mode.
     *
     * @param selMode The selection mode. The default is [SelectionMode.LongCLickToSwitchSelectionMode].
     */
    fun setSelectionMode(selMode: SelectionMode) {
        // Single-click selection has no separate mode, so the adapter is put into selection mode
        // right away.
        if (selMode == SelectionMode.SingleClickSelect)
            inSelectionMode = true
        selectionMode = selMode
    }

    /** Clear the current selection and leave the selection mode. */
    fun clearSelection() {
        // Rows are refreshed before the ids are cleared, as their indices are looked up from those
        // ids.
        inSelectionMode = false
        indicesOf(selectedIds.toTypedArray()).forEach { notifyItemChanged(it) }
        selectedIds.clear()
    }

    /**
     * Get the list of Identifiable objects by a list of IDs.
     *
     * @param ids The list of IDs.
     * @return a [List] of [Identifiable].
     */
    private fun itemsWithIds(ids: Collection<Long>): List<T> {
        val result = mutableListOf<T>()
        items.forEach {item ->
            if (ids.contains(item.id)) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Must be called from each bind so the check state and click listeners match the row at this
     * position.
     */
    protected fun bindSelectableViewHolder(selectableViewHolder: CheckableViewHolder, id: Long, position: Int, checkedImageView: SelectableImageView?) {
        val checked = selectedIds.contains(id)
        val itemView = selectableViewHolder.itemView
        if (itemView is Checkable) {
            itemView.isChecked = checked
        }
        selectableViewHolder.setChecked(checked)
        checkedImageView?.isChecked = checked
        // clicking the check image toggles the selection as well
        checkedImageView?.setOnClickListener {
            val currPosition = selectableViewHolder.adapterPosition
            if (currPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = items[currPosition]
            if (!selectionListener.shouldIgnoreClick(item)) {
               when (selectionMode) {
                    SelectionMode.LongCLickToSwitchSelectionMode -> toggleMultiSelect(itemView, item, currPosition)
                    SelectionMode.SingleClickSelect -> toggleSingleSelect(itemView, item, currPosition)
                }
            }
        }
        attachSelectionListeners(itemView, id, position)
    }

    private fun toggleMultiSelect(v: View, item: T, position: Int) {
        val itemId = item.id
        if (inSelectionMode) {
            // The new state is the opposite of the stored one, so the view and the id set cannot
            // drift apart.
            val isChecked = !selectedIds.contains(itemId)
            if (v is Checkable) {
                v.isChecked = isChecked
            }
            if (isChecked) {
                selectedIds.add(itemId)
            } else {
                selectedIds.remove(itemId)
                // Only a deselection can empty the set, so only then can the selection mode end.
                updateSelectionMode(position)
            }
            notifyItemChanged(position)

            selectionListener.onSelectionChanged(selectedIds, item)
        } else {
            // Outside the selection mode a click opens the item instead of selecting it.
            selectionListener.onItemClicked(itemId)
        }
    }

    /**
     * Toggle the selection of the item; other selections are cleared unless multi-select is on.
     */
    private fun toggleSingleSelect(v: View, item: T, position: Int) {
        val itemId = item.id
        val isChecked = !selectedIds.contains(itemId)
        if (v is Checkable) {
            v.isChecked = isChecked
        }
        if (isChecked) {
            if (!multiSelect) {
                // With multi-select off, rows showing the old selection are refreshed before it is
                // dropped.
                indicesOf(selectedIds.toTypedArray()).forEach { notifyItemChanged(it) }
                selectedIds.clear()
            }
            selectedIds.add(itemId)
        } else {
            selectedIds.remove(itemId)
        }
        notifyItemChanged(position)

        selectionListener.onSelectionChanged(selectedIds, item)
    }

    /**
     * Remove the items with the given IDs.
     */
    fun removeItems(ids: Array<Long>) {
        // remove from the end so that the remaining indices stay valid
        indicesOf(ids).sortedDescending().forEach {
            // Removing from the highest index down keeps lower indices valid; each removal is
            // reported on its own for row animations.
            items.removeAt(it)
            notifyItemRemoved(it)
        }
        // Removed ids are dropped from the selection as well, and the listener is told with no
        // clicked item.
        selectedIds.removeAll(ids.toSet())
        selectionListener.onSelectionChanged(selectedIds, null)
    }

    /**
     * Set multi-select flag.
     *
     * @param multi Default is true!
     */
    fun setMultiSelect(multi: Boolean) {
        this.multiSelect = multi
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
