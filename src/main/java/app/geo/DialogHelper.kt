package app.geo

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.dialog2.AlertDialogFragment
import res.DialogTheme

object DialogHelper {
    /**
     * Call this to remove a visible "dialog" fragment
     */
    fun dismissDialog(act: FragmentActivity) {
        val fm = act.supportFragmentManager
        // Destroy/dismiss any existing dialog
        val existingDlg = fm.findFragmentByTag("dialog")
        // Only a visible dialog is removed; one that is added but hidden stays in the
        // FragmentManager under the "dialog" tag.
        if (existingDlg != null && existingDlg.isVisible) {
            fm.beginTransaction().remove(existingDlg).commit()
        }
    }

    fun removeFragment(fragment: Fragment?) {
        if (fragment != null) {
            val fm = fragment.parentFragmentManager
            if (fm != null) {
                val trans = fm.beginTransaction()
                if (trans != null) {
                    trans.remove(fragment)?.commit()
                }
            }
        }
    }

    fun newMessageDialog(msg: String): AlertDialogFragment {
        return newTitledMessageDialog(null, msg)
    }

    fun newTitledMessageDialog(title: String?, msg: String): AlertDialogFragment {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        if (title != null) {
            args.putString("title", title)
        }
        args.putString("msg", msg)
        // Message dialogs hide the positive button; no other button flags are set here.
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args
        return dlg
    }

    fun newNoNegButtonDialog(title: String?, msg: String): AlertDialogFragment {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("msg", msg)
        if (title != null) {
            args.putString("title", title)
            // The dialog theme style is applied only when a title is given.
            dlg.setStyle(DialogFragment.STYLE_NORMAL, DialogTheme.STYLE)
        }
        args.putBoolean("bt.neg.visible", false)
        dlg.arguments = args
        return dlg
    }

    /**
     * Show dialog in parent fragment
     */
    fun showInParent(parentFragment: Fragment, dlg: DialogFragment, useAdd: Boolean = false) {
        // Uses the parent's own FragmentManager, not its child manager, and always the "dialog"
        // tag.
        showOrAddDialog(parentFragment.parentFragmentManager, dlg, useAdd, "dialog")
    }

    /**
     * Show dialog if activity is alive.
     * Specify [dlgTag] to uniquely identify
     * your dialog
     */
    fun showDialogIfAlive(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String = "dialog") {
        // A finishing or destroyed activity is skipped silently, so a dialog shown late is dropped
        // rather than committed.
        if (activity != null && !activity.isFinishing) {
            if (DeviceUtils.isActivityDestroyed(activity)) return
            val fm = activity.supportFragmentManager
            showDialog(fm, dlg, dlgTag)
        }
    }

    /**
     * Show the dialog.
     */
    fun showDialog(fm: FragmentManager?, dlg: DialogFragment, dlgTag: String = "dialog") {
        showOrAddDialog(fm, dlg, false, dlgTag)
    }

    /**
     * Show the dialog.
     * Remove previously added fragment with
     * the same tag.
     */
    fun showOrAddDialog(
        fm: FragmentManager?, dlg: DialogFragment,
        useAdd: Boolean, dlgTag: String = "dialog"
    ) {
        // Without a FragmentManager nothing is shown
        if (fm != null) try {
            val ft = fm.beginTransaction()
            // Any fragment holding dlgTag is removed in the same transaction, so at most one
            // dialog per tag stays attached.
            val prev = fm.findFragmentByTag(dlgTag)
            if (prev != null) {
                ft.remove(prev) // remove old
            }
            // show() commits the transaction itself, so the removal of the old fragment and the
            // new dialog land in one commit.
            if (!useAdd) {
                dlg.show(ft, dlgTag)
            } else {
                // add() bypasses DialogFragment.show() and commits allowing state loss, so it does
                // not throw after the state is saved, but the change may be lost on restore.
                ft.add(dlg, dlgTag).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Convenience method for showing "info message" dialogs.
     * Call this when you don't need the AlertDialogFragment
     * instance, but just need to show it and then forget about it.
     */
    fun showInfo(activity: FragmentActivity, infoMsg: String) {
        val dlg = newNoNegButtonDialog(null, infoMsg)
        showDialogIfAlive(activity, dlg)
    }
}
