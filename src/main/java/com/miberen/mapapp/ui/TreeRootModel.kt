/*
 * Links the tree to its adapter: attachAdapter walks the tree recursively and gives every
 * LabeledTreeNode the adapter as its updater, stopping at leaves.
 */
package com.miberen.mapapp.ui

/**
 * The top-level nodes of a tree shown by a [TreeListAdapter]; every group at any depth reports its expansion
 * changes to the adapter.
 */
class TreeRootModel(val topLevelNodes: List<TreeNode>) {

    fun attachAdapter(adapter: TreeListAdapter) {
        topLevelNodes.forEach { attach(adapter, it) }
    }

    private fun attach(adapter: TreeListAdapter, node: TreeNode) {
        if (node is LabeledTreeNode) {
            node.setUpdater(adapter)
            node.children.forEach { attach(adapter, it) }
        }
    }
}
