/*
 * A tree node holding any value and an id, with a link to its parent and a flag that can be
 * toggled.
 */
package com.miberen.mapapp.ui

/**
 * A tree node with varying depth.
 */
open class TreeNode(
    val value: Any? = null,
    val id: Long = -1L
) {
    var parent: LabeledTreeNode? = null

    open val weight = 1

    private  var enabled = true

    var flagged = false

    companion object {
    }

    /**
     * Counts parent links up to the root, so a root gives 0 and its child gives 1.
     */
    fun depth(): Int {
        var i1 = 0
        var p: TreeNode? = parent
        while (p != null) {
            i1++
            p = p.parent
        }
        return i1
    }

    fun toggleFlagged(){
        flagged = !flagged
    }

    override fun toString(): String = value.toString() + " (" + depth() + ")"
}
