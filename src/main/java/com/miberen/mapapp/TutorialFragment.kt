/*
 * Overlay fragment that walks the user through hints pointing at the map activity's toolbar
 * buttons and zoom controls. onCreate locks the screen orientation and stores the tutorial version
 * in the default preferences. onCreateView builds the hint list from the views' current screen
 * positions and hands it to TutorialView, which calls onFinished to remove the fragment with a
 * fade. onDestroy releases the orientation lock again.
 */
package com.miberen.mapapp

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.TutorialView
import app.geo.ScreenUtils

/**
 * A simple tutorial with a collection of hints.
 */
class TutorialFragment : Fragment(), TutorialView.TutorialCallback {

    private lateinit var tutorialView: TutorialView
    private lateinit var tvEnd: TextView

    private val steps = ArrayList<TutorialView.TutorialHint>()

    /**
     * Called by TutorialView when the hints are done. It removes this fragment using the appcompat
     * fade animations.
     */
    override fun onFinished() {
        val fm = parentFragmentManager
        val ft = fm.beginTransaction()
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
        ft.remove(this)
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setOrientationLocked(activity, true)

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.edit {
            // The version is written as soon as the fragment is created, before any hint is seen,
            // so leaving early still records it.
            putInt("pres.tut.version", version)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(LayoutIds.P2, container, false)

        tutorialView = v.findViewById(ViewIds.x6)

        tvEnd = v.findViewById(ViewIds.V7)
        tvEnd.setText(StringRes.R1)

        buildSteps()

        // If buildSteps returned early because the activity is finishing or is not a MapActivity,
        // the list is empty and TutorialView is not started.
        if (steps.isNotEmpty()) {
            tutorialView.start(
                steps,
                TutorialView.DefaultTutorialStyle(requireContext()),
                this@TutorialFragment
            )
        }

        return v
    }

    /**
     * Shared buffer for getLocationOnScreen, so each toScreenRect call overwrites the previous
     * position.
     */
    private val screenLocation = IntArray(2)

    /**
     * Returns the view's bounds in screen coordinates. For example, a 48x48 view at (100, 20)
     * gives (100, 20, 148, 68).
     */
    private fun View.toScreenRect(): RectF {
        getLocationOnScreen(screenLocation)
        return RectF(
            screenLocation[0].toFloat(),
            screenLocation[1].toFloat(),
            (screenLocation[0] + width).toFloat(),
            (screenLocation[1] + height).toFloat()
        )
    }

    private fun buildSteps() {
        val activity = activity!!
        // Only a live MapActivity provides the toolbar and zoom controls that the hints point at.
        if (activity.isFinishing || activity !is MapActivity) {
            return
        }

        val actionBar = activity.toolbar

        // The opening hint has no target rectangle.
        steps.add(TutorialView.TutorialHint(getString(StringRes.U1)))

        val tmpMenuItemsSteps = ArrayList<TutorialView.TutorialHint>()
        var miMoreStep: TutorialView.TutorialHint? = null
        var miQuickMenuStep: TutorialView.TutorialHint? = null
        // Among the toolbar's children, an ImageButton becomes the quick-menu hint, and an
        // ActionMenuView supplies the action items and the overflow button. If there are several
        // ImageButtons, the last one wins.
        for (i in 0 until actionBar.childCount) {
            val child = actionBar.getChildAt(i)
            if (child is ImageButton) {
                miQuickMenuStep = TutorialView.TutorialHint(
                    getString(StringRes.k6),
                    child.toScreenRect(),
                    3
                )
            } else if (child is ActionMenuView) {
                for (j in 0 until child.childCount) {
                    val mv = child.getChildAt(j)
                    val className = mv.javaClass.name
                    // The overflow button is recognised only by its class name containing
                    // "Overflow".
                    if (className.contains("Overflow")) {
                        miMoreStep = TutorialView.TutorialHint(
                            getString(StringRes.j6),
                            mv.toScreenRect(),
                            3
                        )
                    } else {
                        tmpMenuItemsSteps.add(
                            TutorialView.TutorialHint(
                                when (j) {
                                    // The text is chosen by the child's position in the menu view.
                                    // Children at position 5 or later hit continue, so no hint is
                                    // created for them.
                                    0 -> getString(StringRes.T1)
                                    1 -> getString(StringRes.W1)
                                    2 -> getString(StringRes.l6)
                                    3 -> getString(StringRes.V1)
                                    4 -> getString(StringRes.Q1)
                                    else -> continue
                                },
                                mv.toScreenRect(),
                                3
                            )
                        )
                    }
                }
            }
        }

        // The final order is: intro, quick-menu button, action items, overflow, zoom controls,
        // closing hint. Toolbar parts that were not found are left out.
        miQuickMenuStep?.let {
            steps.add(it)
        }

        if (tmpMenuItemsSteps.isNotEmpty()) {
            steps.addAll(tmpMenuItemsSteps)
        }

        miMoreStep?.let {
            steps.add(it)
        }

        steps.add(
            TutorialView.TutorialHint(
                getString(StringRes.m6),
                activity.zoomControls.toScreenRect(),
                1
            )
        )

        val app = activity.application
        // The closing text depends on LicenseChecker.checkLicense for the application.
        steps.add(
            TutorialView.TutorialHint(
                getString(
                    if (LicenseChecker.checkLicense(app))
                        StringRes.S1
                    else
                        StringRes.R1
                )
            )
        )
    }

    /**
     * Releases the orientation lock taken in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ScreenUtils.setOrientationLocked(activity, false)
    }

    companion object {
        /**
         * Fixed value that onCreate stores under "pres.tut.version".
         */
        val version: Int
            get() = 2
    }
}
