/*
 * Routes DrawerLayout events by the drawer view's id. The right drawer forwards its slide, open
 * and close events to the ActionBarDrawerToggle. Closing the right drawer also runs, then clears,
 * any action the activity has queued. The legend container subscribes its fragment to the
 * waypoint, track and route stores when opened and unsubscribes it when closed.
 */
package com.miberen.mapapp

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

/** handle general drawer events */
class DrawerStateListener internal constructor(
    private val toggle: ActionBarDrawerToggle,
    private val activity: MapActivity
) : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Only the right drawer drives the toggle, and slides of other drawers are ignored.
        when (drawerView.id) {
            ViewIds.drawer_right -> {
                toggle.onDrawerSlide(drawerView, slideOffset)
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        // No drawer work is done while the activity is finishing.
        if (activity.isFinishing) return

        when (drawerView.id) {
            ViewIds.drawer_right -> {
                toggle.onDrawerOpened(drawerView)
                activity.getNavigationDrawer()?.refreshDrawer()
            }

            ViewIds.legend_fragment_container -> {
                val fragment = activity.getMapLegendFragment()
                if (fragment != null) {
                    // While state is being restored, the fragment is not subscribed and location
                    // following is left as it is; only its panel is refreshed.
                    if (activity.isRestoringState().not()) {
                        activity.getWaypointManager().addListener(fragment)
                        activity.getTrackDatabase().addListener(fragment)
                        activity.getRouteStoreOf().addListener(fragment)
                        activity.setFollowLocation(true)
                    }
                    fragment.refreshBottomPanel()
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        when (drawerView.id) {
            ViewIds.drawer_right -> {
                toggle.onDrawerClosed(drawerView)
                activity.getPendingAction()?.let {
                    it.run()
                }
                // Cleared so the same action does not run again on a later close.
                activity.setPendingAction(null)
            }

            ViewIds.legend_fragment_container -> {
                val fragment = activity.getMapLegendFragment()
                // The legend fragment may be absent, so this is a no-op then. It stops listening
                // to the stores that onDrawerOpened gave it.
                fragment?.updateExpandedState()
                fragment?.let {
                    activity.getWaypointManager().removeListener(it)
                    activity.getTrackDatabase().removeListener(it)
                    activity.getRouteStoreOf().removeListener(it)
                }
            }
        }
    }

    override fun onDrawerStateChanged(newState: Int) {
        // Forwarded for every drawer, unlike the other events, which are filtered by id.
        toggle.onDrawerStateChanged(newState)
    }

}
