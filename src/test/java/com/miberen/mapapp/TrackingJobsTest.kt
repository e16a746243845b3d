package com.miberen.mapapp

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.bulkdownload.TrackDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs of issue 8 (tracks), each from the program's start. */
@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val db get() = TrackDatabase.getOrCompute(app)

    /** Fine location granted and the GPS provider on, as on a phone ready to record. */
    private fun gpsReady() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** One GPS fix from the location manager, [north] metres north of 52.5 N 13.4 E, [sec] seconds into the walk. */
    private fun fix(north: Double, sec: Long) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5 + north / 111_195.0; longitude = 13.4; accuracy = 5f; altitude = 40.0 + north / 10
            time = 1_800_000_000_000L + sec * 1000
        })
        settle { false }
    }

    /** Runs the main looper (and lets the service's worker thread run) until [done] or about 5 s. */
    private fun settle(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun recordTrack_pointsAndSegmentsUnderTheRecordingId() {
        gpsReady()
        val map = MainMap.open()
        settle { map.trackingService != null }
        val binder = map.trackingService!!
        binder.startTrackRecord()
        fix(0.0, 0); fix(100.0, 60); fix(200.0, 120)
        settle { db.queryPointsOfTrack(64558L)?.size == 3 }
        assertTrue(binder.pauseTrackRecord())
        assertTrue(binder.resumeTrackRecord())
        fix(300.0, 180); fix(400.0, 240)
        settle { db.queryPointsOfTrack(64558L)?.size == 5 }
        assertEquals(5, db.queryPointsOfTrack(64558L)!!.size)
        val recorded = db.getRecordedTrack()!!
        assertEquals(2, recorded.getSegmentCount())                 // the pause closed the first segment
        assertEquals(3, recorded.segments[0].points!!.size)
        assertTrue(db.hasRecordedPoints())
    }
}
