/*
 * Tests uploading a waypoint and a route to the sync server from their lists. Before each test the
 * server is started, its URL put in a system property and the sync store singleton replaced, so
 * each test starts signed out. signIn writes a session token into the sync preferences. Each
 * upload is checked by waiting until the local record holds a global id and reading the item the
 * server keeps under that id.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.RouteDatabase
import app.bulkdownload.WaypointStore
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import sync.SyncStore

/** The sync upload: a waypoint or route sent from its list to the sync service (a stand-in) once signed in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * 80 idle rounds; the result tells whether done became true, which the assertions below rely
     * on, and the default never does.
     */
    private fun idleUntil(done: () -> Boolean = { false }) = MainMap.idleUntil(80, 0, done)

    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The sync store is one per process and keeps the token it once read; each test's device starts signed out. */
    @Before
    fun freshSyncStore() {
        // The URL property is set before the singleton is reset.
        System.setProperty("mapapp.sync.url", SyncServerStub.start())
        MainMap.freshSingleton(SyncStore.Companion, SyncStore::class.java)
    }

    /** The sign-in service is not rebuilt: the token is stored where a sign-in would store it. */
    private fun signIn() = app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", SyncServerStub.newSession()).commit()

    @Test
    fun aWaypointIsUploadedFromTheWaypointListOnlyOnceSignedIn() {
        val map = MainMap.open()
        val store = WaypointStore.get(app).also { it.getDatabase().execSQL("delete from waypoints") }
        val id = store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        val mode = MainMap.waypointListWithSelection(map, "Hut").second
        // The server's item count before any upload, to show that the signed-out attempt adds
        // nothing.
        val sent = SyncServerStub.items.size
        // not signed in: nothing is sent, the user is told
        assertTrue(mode.menu.performIdentifierAction(21, 0))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Not signed in." })
        assertEquals(sent, SyncServerStub.items.size)
        signIn()
        mode.menu.performIdentifierAction(21, 0)
        // The upload runs in the background; offset becoming positive marks the global id the
        // server assigned.
        assertTrue(idleUntil { store.findWaypoint(id)!!.offset > 0 }) // global_id
        val globalId = store.findWaypoint(id)!!.offset
        // !! fails if the server stored nothing under that id.
        val item = SyncServerStub.items[globalId]!!
        assertEquals("waypoint", item.getString("type"))
        assertEquals(id, item.getLong("inst_local_id"))
        assertEquals("Hut", item.getJSONObject("info").getString("name"))
        assertEquals(47.40, item.getJSONObject("data").getDouble("lat"), 1e-9)
        assertEquals(10.95, item.getJSONObject("data").getDouble("lon"), 1e-9)
        assertTrue(item.getJSONObject("data").get("time") is Number) // the stored timestamp, as a number
    }

    @Test
    fun aRouteIsUploadedFromTheRouteListWithItsPoints() {
        val map = MainMap.open()
        signIn()
        val db = RouteDatabase.getOrCompute(app)
        // Three points; the third, 47.02/11.03, is the one checked in the uploaded latlons.
        val id = db.insertRoute(RouteInfo("Ridge walk"), listOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.01), GeoPoint(47.02, 11.03)))
        val act = start(P2PRouteListFragmentActivity::class.java, Intent(map, P2PRouteListFragmentActivity::class.java))
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        idleUntil { frag.listView.count > 0 }
        // select picks the Ridge walk row and returns its action mode; item 18 must be handled.
        assertTrue(MainMap.select(frag, "Ridge walk").menu.performIdentifierAction(18, 0))
        assertTrue(idleUntil { db.getRoute(id)!!.globalId > 0 })
        val item = SyncServerStub.items[db.getRoute(id)!!.globalId]!!
        assertEquals("route", item.getString("type"))
        assertEquals("Ridge walk", item.getJSONObject("info").getString("name"))
        // latlons holds one [lat, lon] array per point, in insertion order.
        val latlons = item.getJSONObject("data").getJSONObject("geopoints").getJSONArray("latlons")
        assertEquals(3, latlons.length())
        assertEquals(47.02, latlons.getJSONArray(2).getDouble(0), 1e-9)
        assertEquals(11.03, latlons.getJSONArray(2).getDouble(1), 1e-9)
    }
}
