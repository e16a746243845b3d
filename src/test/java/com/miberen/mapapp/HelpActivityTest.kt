/*
 * Starts HelpActivity with a help anchor extra and checks that its WebView loads the bundled help
 * page scrolled to that anchor. It then checks that a click in the four-group index loads another
 * anchor of the same page.
 */
package com.miberen.mapapp

import android.content.Intent
import android.webkit.WebView
import android.widget.ExpandableListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    @Test
    fun helpOpensAtTheAnchorAndItsIndexJumpsToAnEntry() {
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpActivity::class.java).putExtra("helpAnchorId", "tracks")
        val act = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        val web = act.findViewById<WebView>(ResourceIds.webview)
        assertEquals("file:///android_asset/help/help.html#tracks", shadowOf(web).lastLoadedUrl)

        val index = act.findViewById<ExpandableListView>(ResourceIds.listIndex)
        assertEquals(4, index.expandableListAdapter.groupCount)
        // Group 1, child 2 must map to the routes anchor. The list view is passed both as the
        // parent and as the clicked view.
        act.onChildClick(index, index, 1, 2, 0)
        assertEquals("file:///android_asset/help/help.html#routes", shadowOf(web).lastLoadedUrl)
    }
}
