/*
 * Shows a multi-choice list built from the "slct.arr" string array and, on OK, reports the checked
 * items as an int array to a DataListener, preferring the target fragment over the activity. Each
 * checked position is mapped through the optional "slct.retvals.arr", which must have the same
 * length as the list. Initial check states come from "slct.states.arr", with missing entries
 * unchecked, or every item starts checked when that array is absent. onCreateDialog fills action
 * and returnValues, which onPositiveClick later reads.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import shared.SharedStringRes

class MultiChoiceDialogFragment : DialogFragment() {

    private var action: Int = 0
    /**
     * When set, it has the same length as the selectables and is indexed by list position.
     */
    private var returnValues: IntArray? = null

    /**
     * Toggling needs no handling, because the list view keeps track of the checks itself and they
     * are read when OK is pressed.
     */
    private fun noOpChoice(di: DialogInterface, which: Int, isChecked: Boolean) {
        /* do nothing */
    }

    private fun onPositiveClick(di: DialogInterface, which: Int) {
        // checkedItemPositions can hold false entries for items that were unchecked again, so each
        // value is tested rather than taking every key.
        val slctMgr = (di as AlertDialog).listView.checkedItemPositions
        val selected = ArrayList<Int>()

        var i = 0
        val l = slctMgr.size()
        while (i < l) {
            if (slctMgr.valueAt(i)) {
                selected.add(slctMgr.keyAt(i))
            }
            i++
        }

        // selected positions are mapped to the given return values, if any
        val selectedArr = IntArray(selected.size)
        for (ii in selectedArr.indices) {
            // For example, checked positions [0, 2] with return values [10, 20, 30] give [10, 30];
            // without return values the result is [0, 2].
            selectedArr[ii] = if (returnValues == null) selected[ii] else returnValues!![selected[ii]]
        }

        val target = targetFragment
        // The target fragment wins; the activity is only tried when there is no target that
        // implements DataListener.
        if (target != null && target is DataListener) {
            target.onResult(action, selectedArr)
        } else {
            val act = activity
            @Suppress("SENSELESS_COMPARISON")
            if (null != act && act is DataListener) {
                act.onResult(action, selectedArr)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing item array fail while the dialog is being created, not
        // later on click.
        val args = arguments ?: throw IllegalStateException("No arguments set!")

        if (!args.containsKey("slct.arr")) throw IllegalStateException("No selectables given!")

        action = args.getInt("action")

        val builder = AlertDialog.Builder(activity)

        if (args.containsKey("title")) builder.setTitle(args.getString("title"))

        val selectables = args.getStringArray("slct.arr")

        if (args.containsKey("slct.retvals.arr")) {
            val rv = args.getIntArray("slct.retvals.arr")
            // A null return-value array or one whose length differs from the item count throws
            // IllegalArgumentException.
            if (rv != null && rv.size == selectables!!.size) {
                this.returnValues = rv
            } else {
                throw IllegalArgumentException("return values not valid!")
            }
        }

        var i: Int
        val n = selectables!!.size

        val states = BooleanArray(n)
        if (args.containsKey("slct.states.arr")) {
            val isStates = args.getBooleanArray("slct.states.arr")!!
            i = 0
            // A shorter states array leaves the trailing items unchecked, and a longer one is cut
            // off; for example, n = 3 with [true] gives [true, false, false].
            val l = Math.min(n, isStates.size)
            while (i < l) {
                states[i] = isStates[i]
                i++
            }
        } else {
            i = 0
            while (i < n) {
                states[i] = true
                i++
            }
        }
        builder.setMultiChoiceItems(selectables, states) { di, which, isChecked -> noOpChoice(di, which, isChecked) }

        val txtPos = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(SharedStringRes.btnOk)
        builder.setPositiveButton(txtPos) { di, which -> onPositiveClick(di, which) }
        // A null listener means cancelling dismisses the dialog without any callback.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    companion object {

        /**
         * Linear search that returns false for a null array; for example, contains([3, 5], 5) is
         * true and contains(null, 5) is false.
         */
        fun contains(arr: IntArray?, value: Int): Boolean {
            if (arr == null) return false
            var ret = false
            for (`val` in arr) {
                if (`val` == value) {
                    ret = true
                    break
                }
            }
            return ret
        }
    }
}
