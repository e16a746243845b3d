/*
 * Checks a recording's automatic stop and a waypoint's photo as handled from the waypoint editor.
 * The stop test places two waypoints 1.5 km north of the start and marks one as a stop. It records
 * a track through the service bound to the map and feeds GPS positions until the mark is reached.
 * It then moves the recording's start back 3 minutes so the stop can end it and a track is saved.
 * The photo tests share hutWithPhotoInTheEditor, which stores a waypoint with a 40 x 30 JPEG and
 * opens its editor; one deletes the photo, the other opens it full size.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.geo.BitMaskUtils
import app.geo.PhotoHelper
import geo2.NamedLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Stops (autostop waypoints) as a recording uses them, and a waypoint's picture deleted. */
@RunWith(RobolectricTestRunner::class)
class StopsPhotosJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * Both tables are emptied, so counts and single() see only the rows a test inserts.
     */
    private fun emptyStore(): WaypointStore =
        WaypointStore.get(app).also { it.getDatabase().execSQL("delete from waypoints"); it.getDatabase().execSQL("delete from wp_photos") }

    /** One GPS fix [north] metres north of 52.5 N 13.4 E. */
    private fun fix(north: Double) {
        // At 111,195 m per degree of latitude, 1500 m north gives 52.5 + 0.01349; longitude stays
        // fixed and each position carries the current wall time.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5 + north / 111_195.0; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis()
        })
        // The condition is never true, so every idle round runs and the service handles this
        // position before the next one.
        MainMap.idleUntil { false }
    }

    /** A waypoint marked as stop 1.5 km north: the recording's first fix lists it (not the unmarked one), and reaching it after 1 km and 3 min ends the recording. */
    @Test
    fun aRecordingEndsAtAWaypointMarkedAsStop() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val store = emptyStore()
        // The same 1,500 m north that the last position call below reaches.
        val lat = 52.5 + 1500 / 111_195.0
        store.insertWaypointRow(NamedLocation("Hut", lat, 13.4, 0L))
        // Only Summit has selected2 set before updateAutostop, and the count of 1 confirms Hut
        // stays unmarked.
        val summit = NamedLocation("Summit", lat, 13.4, 0L).apply { id = store.insertWaypointRow(this); selected2 = true }
        store.updateAutostop(summit)
        assertEquals(1L, store.countAutostop())
        val map = MainMap.open()
        // The service binder arrives after the map opens, so the test waits for it.
        MainMap.idleUntil { map.trackingService != null }
        val binder = map.trackingService!!
        binder.startTrackRecord()
        fix(0.0)
        // Hut lies at the same place but is left out of the stop list.
        assertEquals(listOf("Summit"), binder.getStopList()!!.map { it.name })
        fix(500.0); fix(1000.0); fix(1500.0)
        assertTrue(BitMaskUtils.hasFlag(binder.currentState, 128))   // at the stop, but not yet 3 min recorded
        // the service measures the 3 min on the wall clock: the recording's start is moved back by them
        val svc = binder.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(binder)
        // Moving the start back 180,000 ms makes the recording 3 minutes old when the next
        // position arrives.
        TrackingService::class.java.getDeclaredField("timeTrackStart").apply { isAccessible = true }.also { it.setLong(svc, it.getLong(svc) - 180_000L) }
        fix(1500.0)
        MainMap.idleUntil { !BitMaskUtils.hasFlag(binder.currentState, 128) }
        assertFalse(BitMaskUtils.hasFlag(binder.currentState, 128))
        val db = TrackDatabase.getOrCompute(app)
        // The track is written in the background; waiting for a row comes before single().
        MainMap.idleUntil { db.queryTrackInfos(null, null, null).isNotEmpty() }
        assertTrue(db.queryTrackInfos(null, null, null).single().getDescription().contains("Summit"))
    }

    /** The waypoint "Hut" with a photo of its own, opened in the edit screen (the map open behind it); the photo file. */
    private fun hutWithPhotoInTheEditor(): Pair<EditWaypointActivity, File> {
        MainMap.freshSharedFilesProvider()
        MainMap.open()
        val store = emptyStore()
        val id = store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        // Named from the waypoint id, e.g. 1_hut.jpg for id 1, in the app's pictures folder.
        val photo = File(PhotoHelper.getPicturesDir(app), "${id}_hut.jpg")
        // A blank 40 x 30 bitmap saved as JPEG at quality 90; its ratio is checked in the photo
        // screen test.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        store.insertPhoto(id, photo)
        // The editor receives the waypoint through the wpId extra.
        val edit = Robolectric.buildActivity(EditWaypointActivity::class.java, Intent(app, EditWaypointActivity::class.java).putExtra("wpId", id)).setup().get()
        MainMap.idleUntil { true }
        return edit to photo
    }

    /** The edit screen's "delete photo", confirmed, takes the waypoint's wp_photos row and its file away. */
    @Test
    fun deletingAWaypointsPhotoRemovesItsRowAndFile() {
        val (edit, photo) = hutWithPhotoInTheEditor()
        val store = WaypointStore.get(app)
        // single() requires exactly one waypoint of itemType 0, which after emptyStore is Hut.
        val id = store.queryWaypoints("itemType = ?", arrayOf("0")).single().id
        shadowOf(edit).clickMenuItem(234)
        MainMap.idleUntil { true }
        // The confirmation is an AlertDialogFragment whose dialog is a platform AlertDialog; its
        // positive button confirms.
        val ask = edit.supportFragmentManager.fragments.filterIsInstance<app.dialog2.AlertDialogFragment>().single()
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainMap.idleUntil { true }
        // Both the wp_photos rows for the id and the file on disk must be gone.
        assertTrue(store.findPhotos(id).isEmpty())
        assertFalse(photo.exists())
    }

    /** The waypoint's photo tapped in the edit screen opens the photo screen, which shows the picture under the waypoint's name. */
    @Test
    fun aWaypointsPhotoTappedOpensItFullSize() {
        // the host starts the manifest's providers: the picture library's gives it its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "com.miberen.mapapp.com.squareup.picasso")
        val (edit, _) = hutWithPhotoInTheEditor()
        val photoView = edit.supportFragmentManager.findFragmentByTag("vpFrag")!!.requireView().findViewById<android.widget.ImageView>(R.id.wp_details_photo_large)
        MainMap.shown(photoView).performClick()
        val started = shadowOf(edit).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, started.component!!.className)
        val viewer = Robolectric.buildActivity(ViewPhotoActivity::class.java, started).setup().get()
        val image = viewer.findViewById<android.widget.ImageView>(R.id.mapview)
        // The picture loads in the background, so the test waits for a drawable.
        MainMap.idleUntil(100, 50) { image.drawable != null }
        val picture = MainMap.shown(image).drawable!!
        // 40 / 30 = 1.333, so any scaled ratio from 1.283 to 1.383 passes.
        assertEquals(40f / 30f, picture.intrinsicWidth.toFloat() / picture.intrinsicHeight, 0.05f) // the 40 x 30 photo, fitted to the screen
        assertEquals("Hut", viewer.supportActionBar!!.title)
    }
}
