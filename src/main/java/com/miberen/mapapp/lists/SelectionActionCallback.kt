/*
 * Drives the contextual action bar shown while list items are selected, with actions to show,
 * export, open, rename, delete, select all and select none. onCreateActionMode builds the menu,
 * and onPrepareActionMode shows the open and rename actions only when the view model's selection
 * sets hold exactly one id. onActionItemClicked maps each menu id to a call on the list activity,
 * and delete only opens a confirmation dialog. Ending the mode clears the selection in both the
 * adapter and the view model.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import com.miberen.mapapp.SelectableListAdapter as BaseRecyclerViewSelectionsAdapter
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.StringRes
import shared.SharedStrings

abstract class SelectionActionCallback(
    private val listActivity: ItemListActivity,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    class MenuEntry(
        val id: Int,
        val titleRes: Int
    )

    /**
     * Extra actions from subclasses; when any are present, open and properties move into an edit
     * submenu with them.
     */
    open val menuEntries: List<MenuEntry> = listOf()

    /**
     * Returns false for ids handled nowhere here, so the action mode does not treat them as
     * consumed.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        var ret = true

        when (menuItem.itemId) {
            10 -> listActivity.setAllSelected(true)
            11 -> listActivity.setAllSelected(false)
            1 -> listActivity.refreshList()
            3 -> listActivity.showSelectedItemsDialog(
                exportOnly = false
            )
            4 -> {
                // Both open and rename act on the first id of their set, which onPrepareActionMode
                // keeps to exactly one entry when the action is visible.
                val id = listActivity.viewModel.selectedLeafIds.firstOrNull() ?: return true
                listActivity.onItemOpened(id)
            }
            5 -> {
                val id = listActivity.viewModel.selectedIds.firstOrNull() ?: return true
                listActivity.renameItem(id)
            }
            2 -> {
                val appCtx = listActivity.applicationContext
                val selectedIds = listActivity.viewModel.selectedIds
                val leaves = listActivity.viewModel.selectedLeafIds

                // With no selectedIds the message counts only leaves; otherwise it reads, for
                // example with 2 and 5, the plural folders text for 2 followed by
                // formatSelectionCount(5) in parentheses.
                val confirmMsg = if (selectedIds.size == 0)
                    appCtx.getString(
                        com.miberen.mapapp.StringRes.confirm_delete,
                        listActivity.viewModel.formatSelectionCount(leaves.size)
                    )
                else {
                    val count = listActivity.viewModel.selectedLeafIds.size
                    appCtx.getString(
                        com.miberen.mapapp.StringRes.confirm_delete,
                        "${
                            appCtx.resources.getQuantityString(
                                PluralResources.folders,
                                selectedIds.size,
                                selectedIds.size
                            )
                        } (${listActivity.viewModel.formatSelectionCount(count)})"
                    )
                }
                // Deletion itself is not done here; the dialog carries action 2, the message and
                // the delete button label for whoever handles its result.
                val adf = AlertDialogFragment()
                val b = Bundle().apply {
                    putInt("action", 2)
                    putString("msg", confirmMsg)
                    putString(
                        "bt.pos.txt",
                        appCtx.getString(SharedStrings.delete)
                    )
                }
                adf.arguments = b

                DialogHelper.showDialogIfAlive(listActivity, adf)
            }
            else -> ret = false
        }

        return ret
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        menu.add(
            0,
            1,
            0,
            com.miberen.mapapp.StringRes.show
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            0, 3, 2,
            com.miberen.mapapp.StringRes.export
        )
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // The third argument of each add is the sort order, which sets where each action appears
        // in the bar.
        if (menuEntries.isEmpty()) {
            menu.add(0, 4, 6, StringRes.edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(
                0, 5, 0,
                StringRes.properties
            )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {
            val subMenu = menu.addSubMenu(
                0, 42, 6,
                StringRes.edit
            )
            subMenu.add(0, 4, 0, StringRes.properties).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            subMenu.add(0, 5, 0, StringRes.properties).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            for (m in menuEntries) {
                subMenu.add(0, m.id, 0, m.titleRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
        menu.add(0, 10, 8, com.miberen.mapapp.StringRes.select_all)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            0,
            11,
            10,
            com.miberen.mapapp.StringRes.select_none
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            0,
            2,
            12,
            SharedStrings.delete
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The mode keeps its default title when none is given.
        title?.apply {
            actionMode.title = this
        }
        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        (recyclerView.adapter as BaseRecyclerViewSelectionsAdapter<*>).apply {
            // The adapter clear is posted to run after this callback returns, while the view model
            // is cleared at once.
            recyclerView.post { clearSelection() }
        }
        listActivity.viewModel.clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val viewModel = listActivity.viewModel

        // The open action needs exactly one selected leaf id, and properties needs exactly one id
        // in selectedIds.
        menu.findItem(4)?.isVisible = viewModel.selectedLeafIds.size == 1
        menu.findItem(5).isVisible = viewModel.selectedIds.size == 1


        return true
    }

    companion object
}
