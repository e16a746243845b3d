package com.miberen.mapapp.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * The "more usual" kind of tree nodes, holding a string label.
 *
 */
class LabeledTreeNode(

    val label: String,
    itemId: Long = -1L,
    private val depth: Int = 2

) : TreeNode(null, itemId) {

    /**
     * The weight is the depth given to the constructor, 2 by default.
     */
    override val weight: Int get() = depth

    val children = ArrayList<TreeNode>()

    /**
     * The parent is always set here, but a child is not removed from any previous parent's list.
     */
    fun addChild(child: TreeNode) {
        children.add(child)
        child.parent = this
    }

    /**
     * Add the given set of children to this parent. Their parent reference will be assigned as well.
     *
     * @param children List<TreeNode>
     */
    fun addChildren(children: List<TreeNode>) {
        children.forEach {
            addChild(it)
        }
    }

    private var updater: TreeListAdapter? = null

    fun setUpdater(updater: TreeListAdapter?) {
        this.updater = updater
    }

    var isExpanded: Boolean = true
        set(value) {
            // The updater is notified before the field changes, so it still sees the old expansion
            // state at that moment.
            if (value == field) return
            updater?.notifyChanged(true)
            field = value
        }

    fun toggleExpanded() {
        isExpanded = !isExpanded
    }

    override fun toString(): String {
        return label
    }

    companion object {
    }

    interface OnItemClickListener {
        fun onItemClick(holder: RecyclerView.ViewHolder, node: LabeledTreeNode)
    }

    interface OnNodeSelectedListener {
        fun onNodeSelected(node: TreeNode?)
    }
}
