/*
 * Hosts a WaypointListFragment and returns the chosen waypoints to the caller as an id array under
 * wps_ids, with RESULT_OK, then finishes.
 */
package com.miberen.mapapp

import android.app.Activity
import geo2.ListItem
import geo2.NamedLocation as WayPoint

class WaypointListFragmentActivity : BaseActivity2() {

    override fun createContentFragment(): WaypointListFragment {
        return WaypointListFragment()
    }

    fun addWaypoint(wp: WayPoint) {
        finishWithWaypoints(arrayListOf(wp))
    }

    fun finishWithWaypoints(wps: ArrayList<WayPoint>) {
        // An empty list sets no result and leaves the activity open.
        if (wps.isNotEmpty()) {
            intent.also { intent ->
                intent.putExtra("wps_ids", ListItem.toIdArray(wps))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

}
