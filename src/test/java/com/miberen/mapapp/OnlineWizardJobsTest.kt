/*
 * Walks the online tile-layer wizard page by page. urlPage() builds the wizard activity, takes its
 * LayerSelectFragment, waits for the URL page and types a base URL served by TileServerStub. Each
 * Proceed click moves one step: fetch a test tile, go to the names page, save. waitFor() runs the
 * main looper until the background work posts its result.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import android.widget.EditText
import app.dialog2.AlertDialogFragment
import app.mapcache.ui.CacheSettingsFragment
import app.mapcache.ui.CustomTileSourceFragment
import app.mapcache.ui.LayerSelectFragment
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The newer online layer wizard (URL page with a test tile and preview, then the layer's names page). */
@RunWith(RobolectricTestRunner::class)
class OnlineWizardJobsTest {

    /** Add an online tile layer from a URL template: the test tile comes from the stand-in, the layer is stored and drawn. */
    @Test
    fun anOnlineTileLayerIsTestedNamedStoredAndShownOnTheMap() {
        // Starts from an empty layer database, so the first Tileserver row queried below is the
        // one this wizard saved.
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val base = TileServerStub.start() + "newer/"
        val (wizard, proceed) = urlPage(base)
        proceed.performClick() // the test tile
        // The step counts as done once the server has seen a request under the layer's tile path
        // and Proceed is enabled again.
        waitFor { TileServerStub.requests.any { it.startsWith("/tiles/newer/") } && proceed.isEnabled }
        proceed.performClick() // the checked source is taken: on to the names page
        waitFor { wizard.getCurrentPageFragment() is CacheSettingsFragment }
        assertEquals("Newer", wizard.requireView().findViewById<EditText>(ResourceIds.et_layer_name).text.toString())
        // Cleared first, so the wait below only passes once the save sets a new value.
        TileMapActivity.pendingLayerState = null
        proceed.performClick() // save: the wizard hands the new layer to the map
        waitFor { TileMapActivity.pendingLayerState != null }
        SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select label, burl, extra from layers where category='Tileserver'", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("Newer", it.getString(0))
                assertEquals(base, it.getString(1))
                // The extra column holds JSON; its urlScheme is compared to osm ignoring case.
                assertEquals("osm", JSONObject(it.getString(2)).getString("urlScheme").lowercase())
            }
        }
        check(MainMap.resumedMapFetches(main, "/tiles/newer/")) { "the map asks for no tile of the new layer" }
    }

    /** A test tile the server refuses (404: no image to read) shows the error with the tile's URL and keeps the wizard on the URL page. */
    @Test
    fun aRefusedTestTileKeepsTheWizardOnTheUrlPage() {
        val base = TileServerStub.start() + "7/" // the stand-in has no tile under a fourth number
        val (wizard, proceed) = urlPage(base)
        proceed.performClick()
        waitFor { wizard.childFragmentManager.fragments.any { it is AlertDialogFragment } }
        val dialog = wizard.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        // Rebuilds the tile's full URL from the server root (the part of base before /tiles/) plus
        // the last path the server logged under /tiles/7/. The dialog's msg argument must end with
        // that URL on its own line.
        val tileUrl = base.substringBefore("/tiles/") + TileServerStub.requests.last { it.startsWith("/tiles/7/") }
        assertTrue(dialog.requireArguments().getString("msg")!!.endsWith("\n" + tileUrl))
        proceed.performClick()
        // One short idle round is enough to see that the click did not move the wizard to another
        // page.
        MainMap.idleUntil(1, 20)
        assertTrue(wizard.getCurrentPageFragment() is CustomTileSourceFragment)
    }

    /** The wizard (the free version finishes it at its licence check: the tries begin behind it) with [base] on its URL page. */
    private fun urlPage(base: String): Pair<LayerSelectFragment, Button> {
        val act = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity2::class.java).setup().get()
        // The activity is already finishing after setup, yet its wizard fragment is still found
        // and driven.
        assertTrue(act.isFinishing)
        val wizard = act.supportFragmentManager.findFragmentByTag("fragATOL") as LayerSelectFragment
        waitFor { wizard.getCurrentPageFragment() is CustomTileSourceFragment }
        wizard.getCurrentPageFragment()!!.requireView().findViewById<EditText>(R.id.etLayerUrl).setText(base)
        return wizard to wizard.requireView().findViewById(ResourceIds.btProceed)
    }

    /** Runs the main looper until [done] holds (background work posts back to it). */
    private fun waitFor(done: () -> Boolean) {
        // The failure message includes the latest toast text, to help tell why the condition never
        // held.
        if (!MainMap.idleUntil(400, 20, done)) throw AssertionError("timed out; toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
