/*
 * Base activity that guards leaving with unsaved changes. Subclasses call markDirty or setDirty
 * when data changes, which shows a confirm action in the toolbar. While dirty, back and up
 * navigation open a confirm dialog instead of closing. The dialog's positive button or the toolbar
 * action calls the subclass's onActionConfirmed, and the negative button finishes without it. When
 * the activity is not dirty, back and up finish at once.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper

/**
 * Confirm leaving the activity without saving the data.
 *
 */
abstract class ExitConfirmActivity : AppCompatActivity(), AlertDialogFragment.Callback {

    private var dirty = false
    val isDirty: Boolean
        get() = dirty

    fun markDirty() {
        setDirty(true)
    }

    fun setDirty(isDirty: Boolean) {
        // Only a real change calls invalidateOptionsMenu, which makes onPrepareOptionsMenu run
        // again and update the confirm item's visibility.
        if (dirty != isDirty) {
            dirty = isDirty
            invalidateOptionsMenu()
        }
    }

    abstract fun onActionConfirmed()

    /**
     * Back is routed through the same dirty check as the up arrow.
     */
    override fun onBackPressed() {
        onExitRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_CONFIRM_ID, 0, StringRes.U4)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onExitRequested()
                true
            }

            // The item is hidden while clean, and this check also keeps onActionConfirmed from
            // running if the item is selected while not dirty.
            MENU_CONFIRM_ID -> {
                if (dirty) {
                    onActionConfirmed()
                }
                true
            }

            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(MENU_CONFIRM_ID)
        // findItem depends on onCreateOptionsMenu having added this id, and visibility follows the
        // dirty flag.
        menuItem.isVisible = dirty
        return true
    }

    /* ----- fragment interaction ----- */
    override fun onDialogResult(requestCode: Int, returnData: Intent?) {
        // The positive button of the exit dialog is matched by the action code set in
        // onExitRequested and leads to onActionConfirmed instead of finishing.
        if (requestCode == REQ_EXIT_CONFIRM_DIALOG) {
            onActionConfirmed()
        }
    }

    override fun onDialogNegative(requestCode: Int, returnData: Intent?) {
        if (requestCode == REQ_EXIT_CONFIRM_DIALOG) {
            finish()
        }
    }

    override fun onDialogDismissed(requestCode: Int) {
    }

    override fun onDialogNeutral(requestCode: Int) {
    }
    /* ----- /fragment interaction ----- */

    private fun onExitRequested() {
        if (dirty) {
            val dialog = AlertDialogFragment()
            val b = Bundle()
            b.putString("bt.pos.txt", getString(StringRes.U4))
            b.putString("bt.neg.txt", getString(StringRes.I0))
            b.putString("title", getString(StringRes.Y0))
            b.putString("msg", getString(StringRes.X0))
            // This value comes back as requestCode in the dialog callbacks. It equals the menu id,
            // but the two are only compared in separate callbacks.
            b.putInt("action", REQ_EXIT_CONFIRM_DIALOG)
            dialog.arguments = b
            DialogHelper.showDialogIfAlive(this, dialog)
        } else {
            finish()
        }
    }

    companion object {
        private const val MENU_CONFIRM_ID = 1609

        private const val REQ_EXIT_CONFIRM_DIALOG = 1609
    }
}
