/*
 * Shows a CalcRouteFragment full-screen, giving it the launching intent's extras as arguments.
 * Exit confirmations from the base activity are passed on to that fragment.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import com.miberen.mapapp.ExitConfirmActivity
import route.CalcRouteFragment

class CalcRouteFragmentActivity : ExitConfirmActivity() {

    private lateinit var frg: CalcRouteFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.also {
            // A mask of only DISPLAY_USE_LOGO clears that one flag and leaves the other display
            // options as they were.
            it.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO)
            it.setDisplayShowTitleEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        if (savedInstanceState == null) {
            frg = CalcRouteFragment()
            frg.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, frg, "frag_calc_route").commit()
        } else {
            // After recreation the restored fragment is looked up by the same tag used when adding
            // it, so the two tags must stay equal.
            frg = supportFragmentManager.findFragmentByTag("frag_calc_route") as CalcRouteFragment
        }
    }

    override fun onActionConfirmed() {
        frg.onActionConfirmed()
    }

    companion object
}
