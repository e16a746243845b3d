/*
 * Builds its licence view in code: a title, the licence text in a scroll view that takes all
 * remaining height, and a decline and an accept button. The host activity is picked up in onAttach
 * and dropped in onDetach, and each button reports to it only while it is attached.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Shows the licence agreement on the first start and tells the host activity whether the user accepted or declined it.
 */
class LicenseFragment : Fragment() {

    /** Told by [LicenseFragment] which button the user pressed; the host activity implements it. */
    interface LicenseListener {
        fun onLicenseAccepted()
        fun onLicenseDeclined()
    }

    private var listener: LicenseListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement LicenseListener leaves listener null; then decline does
        // nothing and accept only removes the fragment.
        listener = context as? LicenseListener
    }

    override fun onDetach() {
        // Cleared so that a click after detach never reaches a gone activity.
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(ctx).apply { setText(R.string.license_title) })
        // Zero height with weight 1 lets the scroll view fill what the title and buttons leave.
        root.addView(ScrollView(ctx).apply {
            addView(TextView(ctx).apply { setText(R.string.license_text) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(ctx).apply {
            setText(R.string.license_decline)
            // Decline only reports; the fragment stays on screen for the host to handle.
            setOnClickListener { listener?.onLicenseDeclined() }
        })
        buttons.addView(Button(ctx).apply {
            setText(R.string.license_accept)
            // commitAllowingStateLoss lets the removal go ahead even after the host's state is
            // saved, at the cost of the removal being lost if the host is then recreated.
            setOnClickListener {
                // The fragment leaves the screen before the host goes on with the next start step.
                parentFragmentManager.beginTransaction().remove(this@LicenseFragment).commitAllowingStateLoss()
                // commit only schedules the removal, so the fragment may still be attached when
                // the host hears of the acceptance.
                listener?.onLicenseAccepted()
            }
        })
        root.addView(buttons)
        return root
    }
}
