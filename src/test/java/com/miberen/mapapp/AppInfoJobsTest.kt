package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.dialog2.LabeledValuesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInfoJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theDrawersAboutButtonShowsTheVersionAndSevenTapsTheSystemInfo() {
        val map = MainMap.open()
        map.getNavigationDrawer().requireView().findViewById<android.view.View>(R.id.btAbout)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)

        val about = Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()
        assertEquals("${app.getString(common.CommonStrings.version)} : 1.0 (1)",
            about.findViewById<TextView>(ResourceIds.tv_version).text.toString())
        val icon = about.findViewById<android.view.View>(ResourceIds.iv_app_icon)
        repeat(6) { icon.performClick() }
        idle()
        assertTrue(about.supportFragmentManager.fragments.none { it is LabeledValuesDialog })
        icon.performClick()
        idle()
        assertTrue(about.supportFragmentManager.fragments.any { it is LabeledValuesDialog })
    }

    private fun ratingShown(act: FragmentActivity, starts: Int): RatingDialogFragment? {
        RatingDialogFragment.maybeShowRatingPrompt(act, starts)
        act.supportFragmentManager.executePendingTransactions()
        idle()
        return act.supportFragmentManager.fragments.filterIsInstance<RatingDialogFragment>().firstOrNull()
    }

    @Test
    fun theRatingPromptWaitsForTheThirdStartAndLaterDefersIt() {
        val map = MainMap.open()
        assertNull(ratingShown(map, 2))
        val prompt = ratingShown(map, 3)!!
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(app.getSharedPreferences("rating", 0).getBoolean("ask_later", false))
        assertNull(ratingShown(map, 50))
    }
}
