/*
 * Supplies a RouteListFragment as the content fragment of a BaseActivity2 screen.
 */
package com.miberen.mapapp

class P2PRouteListFragmentActivity : BaseActivity2() {

    override fun createContentFragment(): WaypointFolderFragment = RouteListFragment()
}
