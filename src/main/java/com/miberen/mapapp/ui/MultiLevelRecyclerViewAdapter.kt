/*
 * Flattens a tree of groups into the rows a RecyclerView shows, and turns row clicks into
 * expanding or collapsing groups and single-select flagging of items. Constructing the adapter
 * registers it as updater on every group through the model. getFlatItems rebuilds a cached list
 * from the expanded groups only while the dirty flag is set, so code that changes the tree must
 * call setDirty(true) before the next count or bind. onBindViewHolder binds through the abstract
 * onBindItem, then installs click handlers that change the nodes and call notifyDataSetChanged.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract multi-level list adapter base class, implementing
 * - a hook for the actual binding of the items to a view holder
 * - group/item click handling for parent and child elements, expanding/collapsing groups and flagging items
 */
abstract class MultiLevelRecyclerViewAdapter<T>(protected val inflater: LayoutInflater, multiLevelListModel: MultiLevelListModel<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val topLevelGroups = multiLevelListModel.topLevelGroups

    private var groupClickListener: GroupItem.OnItemClickListener? = null
    private var itemClickListener: GroupItem.OnNodeSelectedListener? = null

    init {
        multiLevelListModel.attachAdapter(this)
    }

    /**
     * Starts true so the first getItemCount or bind builds the list; getFlatItems clears it after
     * each rebuild.
     */
    private var dirty = true
    private val flatItems = ArrayList<TreeNode<T>>()

    /**
     * Depth-first and pre-order: a group is added before its children, and children are visited
     * only when the group is expanded, so a collapsed group hides its whole subtree.
     */
    private fun collectVisibleItems(groupItem: TreeNode<T>) {
        if (groupItem is GroupItem) {
            flatItems.add(groupItem)
            if (groupItem.isExpanded) {
                groupItem.children.forEach {
                    if (it is GroupItem) {
                        collectVisibleItems(it)
                    } else {
                        flatItems.add(it)
                    }
                }
            }
        }
    }

    /**
     * Returns only the flagged nodes of the given list, or of the current flat list when null is
     * passed.
     */
    private fun filterVisible(l: List<TreeNode<T>>?): List<TreeNode<T>> {
        val actualItems = mutableListOf<TreeNode<T>>()
        (l ?: getFlatItems()).run {
            forEach { if (it.isFlagged) actualItems.add(it) }
        }
        return actualItems
    }

    private fun countFlatItems(): Int {
        return getFlatItems().size
    }

    private fun onChildItemClick(l: List<TreeNode<T>>, position: Int, adapter: MultiLevelRecyclerViewAdapter<T>, view: View) {
        val li = l[position]
        adapter.collapseItems(l) /* Single select items - clear the previously flagged items. */
        li.toggleFlagged()
        adapter.notifyDataSetChanged()
        adapter.itemClickListener?.onNodeSelected(li)
    }

    private fun onGroupItemClick(
        l: List<TreeNode<T>>,
        position: Int,
        adapter: MultiLevelRecyclerViewAdapter<T>,
        vh: RecyclerView.ViewHolder,
        view: View
    ) {
        // onBindViewHolder installs this handler only for view types 2 and 3; the group listener
        // is told before the list is redrawn.
        val li = l[position] as GroupItem<T>
        li.toggleExpanded()
        adapter.groupClickListener?.onItemClick(vh, li)
        adapter.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return countFlatItems()
    }

    protected fun getFlatItems(): List<TreeNode<T>> {
        if (dirty) {
            synchronized(flatItems) {
                flatItems.clear()
                topLevelGroups.forEach { collectVisibleItems(it) }
            }
            dirty = false
        }

        return flatItems
    }

    fun setDirty(isDirty: Boolean) {
        dirty = isDirty
    }

    /* binds the item and installs the click listener matching its view type (1: item, 2/3: group) */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val flatList = getFlatItems()
        onBindItem(holder, flatList, position)
        // The position is captured at bind time, so a click refers to the flat list as it was when
        // the row was bound; type 1 rows get a handler only if an item listener is set.
        when (holder.itemViewType) {
            1 -> {
                if (itemClickListener != null) {
                    holder.itemView.setOnClickListener {
                        onChildItemClick(flatList, position, this, it)
                    }
                }
            }
            2, 3 -> {
                holder.itemView.setOnClickListener {
                    onGroupItemClick(flatList, position, this, holder, it)
                }
            }
        }
    }

    fun setOnGroupClickListener(onItemClickListener: GroupItem.OnItemClickListener?) {
        this.groupClickListener = onItemClickListener
    }

    fun setOnItemClickListener(onNodeSelectedListener: GroupItem.OnNodeSelectedListener?) {
        itemClickListener = onNodeSelectedListener
    }

    /**
     * Clears isFlagged on the flagged nodes of the given list, or of the whole visible flat list
     * when null.
     */
    fun collapseItems(itemList: List<TreeNode<T>>?) {
        val l = filterVisible(itemList)
        l.forEach { it.isFlagged = false }
    }

    abstract fun onBindItem(vh: RecyclerView.ViewHolder, l: List<TreeNode<T>>, position: Int)
}
