/*
 * Supplies a ShapeListFragment as the content fragment that BaseActivity2 asks for through
 * createContentFragment.
 */
package com.miberen.mapapp.shapes

import com.miberen.mapapp.BaseActivity2
import com.miberen.mapapp.WaypointFolderFragment
import app.geo.io.ShapeListFragment

class ShapeListFragmentActivity : BaseActivity2() {
    override fun createContentFragment(): WaypointFolderFragment {
        return ShapeListFragment()
    }
}
