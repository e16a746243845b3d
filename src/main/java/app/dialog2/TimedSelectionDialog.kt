/*
 * Shows a multi-choice list with positive and negative buttons. When "timed" is set, a countdown
 * ticks once a second and submits the current selection by itself when it reaches zero.
 * onCreateView reads the arguments, fills the list and its initial checks, and starts
 * CountdownHandler, which holds the fragment weakly and reposts itself each second on the main
 * looper. The countdown's end and the positive button both go through deliverResult, which turns
 * checked positions into either the positions themselves or their mapped return values and hands
 * them to the target fragment or else the activity. The negative button and onDestroy stop the
 * countdown.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * A generic multi selection dialog with an auto-close hint message.
 *
 * Caller starts this dialog (activity or target-fragment) needs to implement [DataListener].
 *
 * The dialog requires arguments to be set via an instance of Bundle with the following data:
 * - mandatory: 'slct.arr' / String Array (the choices to select from)
 * - optional: 'timed' / boolean Value (default = false -> countdown)
 * - optional: 'startTime' / Int (countdown start in seconds, default = 10)
 * - optional: 'bt.pos.txt' / String (the positive button text)
 * - optional: 'slct.states.arr' / boolean Array (the default selection states)
 * - optional: 'slct.retvals.arr' / int Array (allows to map selected position indices
 *      from the 'slct.arr' entries to a return value array).
 *
 */
class TimedSelectionDialog : DialogFragment() {

    companion object

    private lateinit var listView: ListView

    private lateinit var tvAutoCloseHint: TextView

    /**
     * Seconds left in the countdown: 10 unless "startTime" overrides it, and decremented by
     * CountdownHandler on each tick.
     */
    var remainingSeconds = 10

    private var actionCode = 0
    /**
     * Non-null only when "slct.retvals.arr" was given; it has the same length as the choices.
     */
    private var returnValues: IntArray? = null

    private var countdownHandler: CountdownHandler? = null
    private var timed: Boolean = false
    private var autoCloseResId = StringRes.tsd_hint_auto_close

    /**
     * Holds the dialog through a WeakReference so a pending message does not keep the fragment
     * reachable; once the fragment is collected, ticks do nothing.
     */
    private class CountdownHandler(dlg: TimedSelectionDialog) : Handler(Looper.getMainLooper()) {
        private val dialogRef = WeakReference(dlg)
        /**
         * Checked first in handleMessage, so a tick delivered after stopCountdown has no effect.
         */
        private var paused: Boolean = false

        fun setPaused(b: Boolean) {
            paused = b
        }

        override fun handleMessage(msg: Message) {
            if (paused) return
            val dlg = dialogRef.get() ?: return

            // With a start of 3, ticks at 1, 2 and 3 seconds leave 2, 1 and 0. The first two ticks
            // update the hint and post the next tick; the third delivers the selection and
            // dismisses.
            dlg.remainingSeconds--
            if (dlg.remainingSeconds <= 0) {
                removeMessages(0)
                dlg.deliverResult()
                dlg.dismiss()
            } else {
                dlg.tvAutoCloseHint.text = dlg.formatAutoCloseHint()
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    private fun formatAutoCloseHint(): String {
        // The hint string gets remainingSeconds as its only format argument.
        return getString(autoCloseResId, remainingSeconds)
    }

    /**
     * Delivers and dismisses; the countdown is stopped later, in onDestroy.
     */
    private fun onPositiveClicked(view: View) {
        deliverResult()
        dismiss()
    }

    private fun onNegativeClicked(view: View) {
        stopCountdown()
        dismiss()
    }

    private fun deliverResult() {
        // checkedItemPositions is sparse and can hold false entries for rows that were checked and
        // then unchecked, so only true entries are collected.
        val posArr = listView.checkedItemPositions
        val selectedArr = mutableListOf<Int>()
        for (i in 0 until posArr.size()) {
            if (posArr.valueAt(i)) {
                selectedArr.add(posArr.keyAt(i))
            }
        }
        // For example, checked positions [0, 2] with return values [5, 7, 9] give [5, 9]; without
        // return values they give [0, 2].
        val retArr = IntArray(selectedArr.size) { i ->
            returnValues?.get(selectedArr[i]) ?: selectedArr[i]
        }
        // A target fragment that implements DataListener takes precedence. Otherwise the activity
        // gets the result if it implements DataListener, and if neither does, the result is
        // dropped.
        val target = targetFragment
        if (target != null && target is DataListener) {
            target.onResult(actionCode, retArr)
        } else {
            (activity as? DataListener)?.onResult(actionCode, retArr)
        }
    }

    private fun stopCountdown() {
        // Pausing covers a message already being dispatched, and removeMessages drops the queued
        // next tick.
        countdownHandler?.let {
            it.setPaused(true)
            it.removeMessages(0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // error() throws IllegalStateException when arguments or the choices are missing.
        val args = arguments ?: error("No arguments set!")

        if (!args.containsKey("slct.arr")) {
            error("No selectables given!")
        }

        timed = args.getBoolean("timed", false)
        if (args.containsKey("startTime")) {
            remainingSeconds = args.getInt("startTime", remainingSeconds)
        }
        if (args.containsKey("autoCloseResId")) {
            autoCloseResId = args.getInt("autoCloseResId")
        }

        // Defaults to 0 when "action" is absent and is passed back unchanged with the result.
        actionCode = args.getInt("action")

        val rootView = inflater.inflate(LayoutIds.dialog_list_with_options, container, false)

        if (args.containsKey("title")) {
            rootView.findViewById<TextView>(ResourceIds.tv_title).text = args.getString("title")
        }

        listView = rootView.findViewById(ResourceIds.list)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        tvAutoCloseHint = rootView.findViewById(ResourceIds.tv_hint)

        if (timed) {
            tvAutoCloseHint.text = formatAutoCloseHint()
        } else {
            tvAutoCloseHint.visibility = View.GONE
        }

        val select = args.getStringArray("slct.arr")!!

        // The return values must match the choices one to one, because deliverResult looks them up
        // by list position.
        if (args.containsKey("slct.retvals.arr")) {
            val retvals = args.getIntArray("slct.retvals.arr")
            if (retvals == null || retvals.size != select.size) {
                throw IllegalArgumentException("return values not valid!")
            }
            returnValues = retvals
        }


        val ctx = requireContext()
        listView.adapter = MultiChoiceAdapter(ctx, select)

        if (args.containsKey("slct.states.arr")) {
            val states = args.getBooleanArray("slct.states.arr")!!
            // Only the overlap of both arrays is applied. With 4 choices and 2 states, positions 2
            // and 3 stay unchecked, and any extra states are ignored.
            for (i in 0 until min(select.size, states.size)) {
                listView.setItemChecked(i, states[i])
            }

        } else {
            // Without a states array, every choice starts checked.
            for (i in select.indices) {
                listView.setItemChecked(i, true)
            }
        }

        // Without a states array, position 0 is checked as well.
        if (!args.containsKey("slct.states.arr")) {
            listView.setItemChecked(0, true)
        }

        rootView.findViewById<Button>(ResourceIds.bt_positive).apply {
            text = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(res.StringRes.ok)
            setOnClickListener { onPositiveClicked(it) }
        }
        rootView.findViewById<Button>(ResourceIds.bt_negative).setOnClickListener { onNegativeClicked(it) }

        // The first tick comes after one second; until then the hint shows the starting value set
        // above.
        if (timed) {
            countdownHandler = CountdownHandler(this).apply {
                sendEmptyMessageDelayed(0, 1000)
            }
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops any pending tick so no countdown step runs against a destroyed fragment.
        stopCountdown()
    }

    /**
     * Passes -1 as the layout because getView inflates its own row layout. The ViewHolder keeps
     * the row's text1 view, typed as a CheckBox, so the label can be set when the row is reused.
     */
    private class MultiChoiceAdapter(ctx: Context, items: Array<String>) : ArrayAdapter<String>(ctx, -1, items) {

        private val inflater = LayoutInflater.from(ctx)

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(LayoutIds.simple_list_item_multiple_choice, parent, false)
                holder = ViewHolder()
                holder.checkBox = view.findViewById(android.R.id.text1)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            // If getItem returns null, the row keeps whatever label it had before.
            getItem(i)?.let {
                holder.checkBox.text = it
            }

            return view
        }

        private class ViewHolder {
            lateinit var checkBox: CheckBox
        }
    }
}
