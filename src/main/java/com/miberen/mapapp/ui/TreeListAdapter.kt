/*
 * Presents a TreeRootModel as a flat RecyclerView list. Construction registers this adapter with
 * every group through the model. A group calls notifyChanged when it expands or collapses, which
 * marks the cached list dirty so the next read of items rebuilds it. onBindViewHolder hands
 * drawing to bindItem and sets the click handlers: a group click toggles expansion and refreshes
 * the list, and any other row becomes the single flagged node and is reported to the selection
 * listener.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter over a tree of [TreeNode]s: lists the visible nodes flattened (a collapsed group hides its
 * subtree), expands or collapses a group on click (view types 2 and 3) and single-selects a leaf on click.
 */
abstract class TreeListAdapter(protected val inflater: LayoutInflater, model: TreeRootModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val topLevelNodes = model.topLevelNodes

    private var groupClickListener: LabeledTreeNode.OnItemClickListener? = null
    private var nodeSelectedListener: LabeledTreeNode.OnNodeSelectedListener? = null

    /**
     * Starts dirty so the first read of items builds the list.
     */
    private var dirty = true
    private val flatItems = ArrayList<TreeNode>()

    init {
        model.attachAdapter(this)
    }

    /** The visible nodes, parents before their children; rebuilt after a change of the tree's shape. */
    val items: List<TreeNode>
        get() {
            // The rebuild walks every top-level node depth first and adds a group's children only
            // when it is expanded: a collapsed group with three children contributes one row.
            if (dirty) {
                synchronized(flatItems) {
                    flatItems.clear()
                    topLevelNodes.forEach { collectVisibleItems(it) }
                }
                dirty = false
            }
            // The cached list itself is returned, so its contents change at the next rebuild.
            return flatItems
        }

    /** The group nodes, depth first, collapsed ones too: the layer pages keep their groups' collapsed states by this index. */
    val flatList: List<LabeledTreeNode>
        get() = topLevelNodes.flatMap { groupsOf(it) }

    /**
     * Leaves are skipped entirely, so only LabeledTreeNodes appear, each one before its
     * descendants.
     */
    private fun groupsOf(node: TreeNode): List<LabeledTreeNode> =
        if (node is LabeledTreeNode) listOf(node) + node.children.flatMap { groupsOf(it) } else emptyList()

    private fun clearFlags(node: TreeNode) {
        node.flagged = false
        if (node is LabeledTreeNode) node.children.forEach { clearFlags(it) }
    }

    private fun collectVisibleItems(node: TreeNode) {
        flatItems.add(node)
        if (node is LabeledTreeNode && node.isExpanded) {
            node.children.forEach { collectVisibleItems(it) }
        }
    }

    /** Called by a group whose expansion changes: the flat list is rebuilt when [changed]. */
    fun notifyChanged(changed: Boolean) {
        // A false argument leaves any pending rebuild in place rather than cancelling it.
        if (changed) dirty = true
    }

    /** Flags [node] as the only selected node; null clears the selection. */
    fun setSelectedNode(node: TreeNode?) {
        // Clears every node in the tree, hidden ones included; no refresh is triggered here.
        topLevelNodes.forEach { clearFlags(it) }
        node?.flagged = true
    }

    fun setOnItemClickListener(listener: LabeledTreeNode.OnItemClickListener?) {
        groupClickListener = listener
    }

    fun setOnNodeSelectedListener(listener: LabeledTreeNode.OnNodeSelectedListener?) {
        nodeSelectedListener = listener
    }

    private fun onLeafClick(l: List<TreeNode>, position: Int) {
        val node = l[position]
        // Single selection: all flags are cleared first, so a flagged node stays flagged after the toggle.
        topLevelNodes.forEach { clearFlags(it) }
        node.toggleFlagged()
        // The whole list is refreshed because the flag may have moved between any two rows.
        notifyDataSetChanged()
        nodeSelectedListener?.onNodeSelected(node)
    }

    private fun onGroupClick(l: List<TreeNode>, position: Int, vh: RecyclerView.ViewHolder) {
        val group = l[position] as LabeledTreeNode
        group.toggleExpanded()
        groupClickListener?.onItemClick(vh, group)
        // The refresh comes after toggleExpanded, so the counts read afterwards reflect the
        // group's new state.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The click handlers index into this same list using the position bound here.
        val l = items
        bindItem(holder, l, position)
        when (holder.itemViewType) {
            // Every view type other than 2 and 3 gets the leaf handler.
            2, 3 -> holder.itemView.setOnClickListener { onGroupClick(l, position, holder) }
            else -> holder.itemView.setOnClickListener { onLeafClick(l, position) }
        }
    }

    /** Binds the node at [position] of the visible nodes [flatList] to [holder]. */
    abstract fun bindItem(holder: RecyclerView.ViewHolder, flatList: List<TreeNode>, position: Int)
}
