/*
 * Wires one adapter into a tree of groups: attachAdapter sets the updater of each top-level group
 * and, recursively, of each nested GroupItem child, skipping non-group children.
 */
package com.miberen.mapapp.ui

class MultiLevelListModel<T>(val topLevelGroups: List<GroupItem<T>>) {
    private fun attachAdapterRecursive(adapter: MultiLevelRecyclerViewAdapter<T>, itemGroup: GroupItem<T>) {
        itemGroup.children.forEach {
            if (it is GroupItem) {
                it.updater = adapter

                attachAdapterRecursive(adapter, it)
            }
        }
    }

    fun attachAdapter(adapter: MultiLevelRecyclerViewAdapter<T>) {
        topLevelGroups.forEach {
            it.updater = adapter

            attachAdapterRecursive(adapter, it)
        }
    }
}
