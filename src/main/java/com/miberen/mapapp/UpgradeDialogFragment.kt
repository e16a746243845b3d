/*
 * Shows an upgrade prompt whose message comes from the "msg" argument or falls back to a default
 * string. Its positive button then takes one of two routes chosen by the "piap" argument: it runs
 * an action on the app's tool item, or it shows link info or opens the upgrade URI, depending on
 * what the app specifics allow. When the dialog is dismissed, the event is passed on to the host
 * activity if it listens for it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.dialog2.LinkInfoDialog
import app.geo.DialogHelper
import app.geo.Logger
import shared.ResStrings

class UpgradeDialogFragment : DialogFragment() {

    /**
     * Set from arguments in onCreateDialog and read by DialogHandler on click. It stays false when
     * the argument is absent.
     */
    private var piap = false

    /**
     * Failures such as no app being able to handle the URI are only logged.
     */
    private fun openUri(uri: Uri) {
        try {
            val actIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(actIntent)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        var msg: String? = null
        if (args != null) {
            if (args.containsKey("piap")) {
                piap = args.getBoolean("piap")
            }
            if (args.containsKey("msg")) {
                msg = args.getString("msg")
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(AppStrings.upgradeTitle)
        if (msg != null) {
            builder.setMessage(msg)
        } else {
            builder.setMessage(AppStrings.upgradeMessage)
        }
        val ctx = requireActivity()
        builder.setPositiveButton(
            ResStrings.positiveButton,
            DialogHandler(this, ctx, args)
        )
        return builder.create()
    }

    /**
     * Holds the fragment for piap and openUri, and the activity for running tool-item actions.
     */
    private class DialogHandler(
        private val frgmnt: UpgradeDialogFragment, private val act: FragmentActivity,
        private val args: Bundle?
    ) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val specifics = MapAppSpecificsProvider.getSpecifics(frgmnt.activity)
            if (frgmnt.piap) {
                val overlay = specifics.getToolItem(act.application)
                // The optional "no" argument picks a numbered action; without it the default
                // action runs. Nothing happens if the tool item is not a ToolItemBase.
                if (args != null && args.containsKey("no")) {
                    if (overlay is ToolItemBase) {
                        overlay.performAction(act, args.getInt("no"))
                    }
                } else {
                    if (overlay is ToolItemBase) {
                        overlay.performDefaultAction(act)
                    }
                }
            } else {
                // When the specifics ask for it, link information is shown instead of opening the
                // upgrade URI directly.
                if (specifics.shouldShowLinkInfo(act)) {
                    DialogHelper.showDialogIfAlive(frgmnt.activity, LinkInfoDialog())
                } else {
                    frgmnt.openUri(specifics.getUpgradeUri())
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val act = this.activity
        // The activity can react to the dismissal without registering its own listener.
        if (act is DialogInterface.OnDismissListener) {
            (act as DialogInterface.OnDismissListener).onDismiss(dialog)
        }
    }

    companion object
}
