/*
 * Builds an alert dialog that lists what the tracking service is doing and may offer to stop it.
 * onCreateDialog fills an Int list through collectTaskItems, which reads the bit mask from the
 * hosting TileMapActivity's trackingService and turns set flags into row codes. ItemAdapter turns
 * each code into an icon and a label. collectTaskItems also sets readOnly, which picks between an
 * OK button with a hint and a Cancel and Stop pair. hasTrackingFlags lets other code test the same
 * masks without opening the dialog.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.BitMaskUtils
import app.geo.DeviceUtils
import app.geo.Logger

/**
 * Lists the tasks currently active in the tracking service and offers to stop them.
 */
class TrackingHintDialog : DialogFragment() {

    companion object {
        /**
         * 5632 is 512 + 1024 + 4096, the three flags that each get their own row in
         * collectTaskItems.
         */
        fun hasTrackingFlags(flags: Int): Boolean {
            // True when either check passes, so a state that would give the read-only row or one
            // of the three separate rows counts as tracking.
            return BitMaskUtils.hasFlag(flags, 384) || BitMaskUtils.hasFlag(flags, 5632)
        }
    }

    private class ItemAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        items: ArrayList<Int>
    ) : ArrayAdapter<Int>(context, -1, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call; convertView is not reused.
            val view = inflater.inflate(R.layout.trackinghintdialog_row_item, parent, false)
            val imageView: ImageView = view.findViewById(R.id.iv_icon)
            val textView: TextView = view.findViewById(R.id.tv_label)
            // The list only holds values added by collectTaskItems, so the item is never null.
            when (getItem(position)!!) {
                // Code 128 is the single row added in the read-only case.
                128 -> {
                    imageView.setImageResource(R.drawable.ic_running)
                    textView.setText(R.string.task_running)
                }
                512 -> {
                    imageView.setImageResource(R.drawable.ic_download_bg)
                    textView.setText(R.string.download_in_background)
                }
                1024 -> {
                    imageView.setImageResource(R.drawable.ic_export_to_gpx)
                    textView.setText(exporter.R.string.export_to_gpx)
                }
                4096 -> {
                    imageView.setImageResource(R.drawable.ic_footprint)
                    textView.setText(routing.R.string.routing)
                }
            }
            return view
        }

    }

    private var readOnly = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)

        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.trackinghintdialog_main, null)
        builder.setView(view)

        val listView: ListView = view.findViewById(R.id.listview)
        val itemList = ArrayList<Int>()
        // This must run before the readOnly check below, because collectTaskItems sets readOnly.
        collectTaskItems(itemList)
        listView.adapter = ItemAdapter(builder.context, inflater, itemList)

        // In the read-only case only OK is offered, with no listener, so it just dismisses, and
        // the read-only hint view is made visible.
        if (readOnly) {
            builder.setPositiveButton(android.R.string.ok, null)
            view.findViewById<View>(R.id.tv_readonly_hint).visibility = View.VISIBLE
        } else {
            builder.setNegativeButton(getString(android.R.string.cancel), null)
            builder.setPositiveButton(getString(R.string.stop), DialogInterface.OnClickListener { _, _ ->
                this@TrackingHintDialog.activity?.also {
                    if (!it.isFinishing && !DeviceUtils.isActivityDestroyed(it)) {
                        if (it is TileMapActivity) {
                            it.stopTrackingAndFinish()
                        }
                    }
                }
            })
        }

        return builder.create()
    }

    private fun collectTaskItems(itemList: ArrayList<Int>) {
        try {
            // If the host is not a TileMapActivity this cast throws, the catch below logs it, the
            // list stays empty and readOnly stays false.
            val tileMapActivity = activity as TileMapActivity?
            val binder = tileMapActivity?.trackingService

            // With no activity or no bound service the state is 0, so no row is added.
            val state = if (tileMapActivity != null && binder != null) {
                binder.currentState
            } else {
                0
            }

            // This case wins over all others: only row 128 is shown, readOnly is set and the
            // remaining flags are not examined.
            if (BitMaskUtils.hasFlag(state, 384)) {
                itemList.add(128)
                readOnly = true
                return
            }

            // Otherwise each flag adds its own row in this fixed order; for example, a state with
            // 512 and 4096 set lists the download row, then the routing row.
            if (BitMaskUtils.hasFlag(state, 512)) {
                itemList.add(512)
            }
            if (BitMaskUtils.hasFlag(state, 1024)) {
                itemList.add(1024)
            }
            if (BitMaskUtils.hasFlag(state, 4096)) {
                itemList.add(4096)
            }
            if (BitMaskUtils.hasFlag(state, 54)) {
                itemList.add(16)
            }

        } catch (e: Exception) {
            // Failures are only logged; rows added before the failure stay in the list.
            Logger.logException(e)
        }
    }

}
