/*
 * Shows a progress view as a fragment added into a container, with either the default progress bar
 * or a horizontal one, configured entirely through its arguments bundle. The companion show builds
 * the bundle, adds the fragment under the tag "frg_pgr" and commits. dismiss finds that same tag
 * and removes it, so both must use the same tag. onCreateView reads the bundle keys, and
 * onDestroyView releases an orientation lock only if this instance took it.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.DeviceUtils
import app.geo.Logger
import app.geo.ScreenUtils
import res.ColorRes
import res.DialogLayoutIds
import res.IdRes

class ProgressDialogFragment : DialogFragment() {

    private lateinit var prgBarHorizontal: ProgressBar
    private lateinit var tv: TextView

    private var locked: Boolean = false

    /**
     * tv is assigned only in onCreateView, so this and setProgress must not be called before the
     * view exists.
     */
    fun setMessage(msg: String) {
        tv.text = msg
    }

    fun setProgress(i: Int) {
        try {
            prgBarHorizontal.progress = i
        } catch (ex: IllegalStateException) {
            Logger.logException(ex)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(DialogLayoutIds.progressDialog, container, false)
        tv = v.findViewById(IdRes.tvMessage)
        val prgLinear = v.findViewById<ProgressBar>(IdRes.progressBar)
        prgBarHorizontal = v.findViewById(IdRes.progressBarHorizontal)

        val frgArgs = arguments
        if (frgArgs != null) {
            if (frgArgs.containsKey("msg")) {
                tv.text = frgArgs.getString("msg")
            }
            // The lock is recorded in locked so that onDestroyView releases it only when this
            // fragment set it.
            if (frgArgs.containsKey("lck_or") && frgArgs.getBoolean("lck_or")) {
                ScreenUtils.setOrientationLocked(activity, true)
                locked = true
            }
            if (frgArgs.containsKey("bg_scrim")) {
                val bkgrScrim = v.findViewById<View>(IdRes.bgScrim)
                bkgrScrim.setBackgroundColor(frgArgs.getInt("bg_scrim"))
            }
            // The mere presence of prg_hor switches to the horizontal bar; prg_max defaults to 3
            // and progress starts at 1, so without prg_max the bar opens one third full.
            if (frgArgs.containsKey("prg_hor")) {
                prgLinear.visibility = View.GONE
                prgBarHorizontal.visibility = View.VISIBLE
                if (frgArgs.containsKey("prg_ind") && frgArgs.getBoolean("prg_ind")) {
                    prgBarHorizontal.isIndeterminate = true
                }
                prgBarHorizontal.max = if (frgArgs.containsKey("prg_max")) frgArgs.getInt("prg_max") else 3
                prgBarHorizontal.progress = 1
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (locked) {
            ScreenUtils.setOrientationLocked(activity, false)
        }
    }

    companion object {

        /**
         * Does nothing for a null, finishing or destroyed activity. containerId is the id of the
         * container the fragment is added to. "bg_scrim" is always set, but "lck_or" and "prg_hor"
         * never are.
         */
        fun show(activity: FragmentActivity?, containerId: Int, message: String? = null) {
            if (activity == null || activity.isFinishing) return
            if (DeviceUtils.isActivityDestroyed(activity)) return

            val frg = ProgressDialogFragment()
            val args = Bundle()
            if (message != null) {
                args.putString("msg", message)
            }
            val bkrClr = ContextCompat.getColor(activity, ColorRes.progressScrim)
            args.putInt("bg_scrim", bkrClr)
            frg.arguments = args
            val fm = activity.supportFragmentManager
            val ft = fm.beginTransaction()
            // commitAllowingStateLoss lets the add go through even after the activity's state is
            // saved, at the cost that it may be lost on restore.
            ft.add(containerId, frg, "frg_pgr")
                .commitAllowingStateLoss()
        }

        fun dismiss(activity: FragmentActivity?) {
            try {
                // The same guards as show apply, and any exception from the lookup or the removal
                // is logged instead of thrown.
                if (activity == null || activity.isFinishing || DeviceUtils.isActivityDestroyed(activity)) return
                val fm = activity.supportFragmentManager
                val frg = fm.findFragmentByTag("frg_pgr")
                if (frg != null) {
                    fm.beginTransaction().remove(frg).commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }
}
