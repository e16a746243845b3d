/*
 * Hosts the instructions fragment in the content area and passes it all of the launching intent's
 * extras, the route id among them, as its arguments.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Hosts the route instructions page ([RouteInstructionsFragment]) of the stored route "route_id". */
class RouteInstructionsListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on first creation.
        if (savedInstanceState == null) {
            val f = RouteInstructionsFragment()
            f.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }
}
