/*
 * Round-trips tracks and routes through file formats. A track is shared from the track list as
 * GPX, and a route is exported from the route list as KML, both through the export dialog. Tracks
 * and routes are also written and imported directly as KML, KMZ and GPX, and the file also covers
 * a TCX import, a route generalized on import and GPX times under a non-UTC default zone. Tracks
 * are compared through points, which rounds coordinates to micro-degrees and altitudes to whole
 * metres. freshDevice clears tracks, resets the shared-files provider and installs
 * NamespaceAwareSaxParsers before each test, and jvmSaxParsers removes that property afterwards.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.dialog2.DbItemsFragment
import app.geo.SharedFileHelper
import com.miberen.mapapp.ShareUtils.FileFormat
import com.miberen.mapapp.lists.ItemListActivity
import com.miberen.mapapp.lists.TrackListActivity
import geo2.GeoPoint
import geo2.RouteInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The tracks and routes parts: a stored track and a stored route exported through the export dialog and read back. */
@RunWith(RobolectricTestRunner::class)
class TrackPartsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = TrackDatabase.getOrCompute(app)
    private val routes get() = RouteDatabase.getOrCompute(app)

    /** No tracks kept from another test; the shared-files provider as on a fresh device; the device's namespace-aware SAX parsers. */
    @Before
    fun freshDevice() {
        // Every stored track is deleted, so the track list holds only the track a test stores.
        db.deleteTracks(db.queryTrackInfos(null, null, null).map { it.id }.toLongArray() + 64558L)
        MainMap.freshSharedFilesProvider()
        // SAXParserFactory.newInstance reads this system property first, so every SAX factory made
        // during the test comes from NamespaceAwareSaxParsers.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxParsers::class.java.name)
    }

    @After
    fun jvmSaxParsers() {
        // Without this, the factory would stay set for tests in other classes.
        System.clearProperty("javax.xml.parsers.SAXParserFactory")
    }

    private fun settle(done: () -> Boolean) = MainMap.idleUntil(done = done)

    /** A walk of three fixes 100 m apart, a minute apart, saved as the track [name]. */
    private fun storedTrack(name: String): Long {
        // Each point moves 0.001 degrees north and 0.002 degrees east, climbs 1 m and comes 60_000
        // ms later, so all four compared values change from point to point.
        for (i in 0..2) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5 + i * 0.001; longitude = 13.4 + i * 0.002; altitude = 40.0 + i; time = 1_800_000_000_000L + i * 60_000L }, 1.6f, 0f)
        return db.saveRecordedTrack(geo2.TrackInfo(name, "", null))
    }

    /** The stored points of [trackId]: micro-degrees, altitude (m) and time. */
    private fun points(trackId: Long) = db.queryPointsOfTrack(trackId)!!.map { listOf(Math.round(it.latitude * 1e6), Math.round(it.longitude * 1e6), Math.round(it.altitude).toLong(), it.time) }

    /** Picks format [position] in the export dialog [act] shows and presses its button. */
    private fun exportIn(act: FragmentActivity, position: Int) {
        settle { act.supportFragmentManager.fragments.any { it is DbItemsFragment } }
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<DbItemsFragment>().single()
        // Measuring and laying out the list at 600 by 1000 makes it create its row views, which
        // getChildAt needs.
        val formats = dlg.requireView().findViewById<RecyclerView>(ResourceIds.recyclerview).apply { measure(600, 1000); layout(0, 0, 600, 1000) }
        // Rows follow the dialog's order of formats: the tests use 0 for GPX and 1 for KML.
        formats.getChildAt(position).performClick()
        dlg.requireView().findViewById<Button>(ResourceIds.shareButton).performClick()
    }

    @Test
    fun aTrackSharedFromTheTrackListAsGpxReadsBackIntoTheSamePoints() {
        val id = storedTrack("Morning walk")
        MainMap.open().openTrackList()
        val list = Robolectric.buildActivity(TrackListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val rv = list.findViewById<RecyclerView>(ViewIds.recyclerView)
        settle { rv.adapter?.itemCount == 1 && rv.childCount == 1 }
        // A long click starts the list's action mode, and settle { false } runs the full wait so
        // the mode is there.
        rv.getChildAt(0).performLongClick(); settle { false }
        // actionMode is a private field of ItemListActivity, read by reflection.
        val mode = ItemListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as androidx.appcompat.view.ActionMode
        mode.menu.performIdentifierAction(3, 0)                   // export (share)
        exportIn(list, 0)                                          // GPX
        // peek waits for the share's started activity without taking it off the queue, and the
        // next line takes it.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("application/gpx+xml", share.type)
        // The content URI's last segment is the file's name in the shared directory, so the file
        // is read directly rather than through the provider.
        val file = File(SharedFileHelper.getSharedDir(app), uri.lastPathSegment!!)
        // Imported as a new track named Read back. single fails unless exactly one track comes out
        // of the file.
        val back = db.importTrack(app, FileFormat.GPX, Uri.fromFile(file), "Read back", null, null)!!.single()
        // The same micro-degrees, whole metres and times, point for point.
        assertEquals(points(id), points(back))
    }

    @Test
    fun aRouteExportedFromTheRouteListAsKmlReadsBackIntoTheSamePoints() {
        val map = MainMap.open()
        val pts = listOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.01), GeoPoint(47.02, 11.03))
        val id = routes.insertRoute(RouteInfo("Ridge walk"), pts)
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java, Intent(map, P2PRouteListFragmentActivity::class.java)).setup().get()
        // Waits until the route list has rows.
        settle { (act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment).listView.count > 0 }
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        // The row is found by the id insertRoute returned, not by its position.
        val pos = (0 until frag.listView.count).first { (frag.listView.getItemAtPosition(it) as RouteInfo).id == id }
        frag.listView.performItemClick(frag.listView.adapter.getView(pos, null, frag.listView), pos, id); settle { true }
        // Same as for the shape list: the private actionMode field is read from
        // MultiSelectListFragment.
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as androidx.appcompat.view.ActionMode
        mode.menu.performIdentifierAction(11, 0)                  // export
        exportIn(act, 1)                                           // KML
        // The route export lands in the routes directory, not the shared one.
        val dir = AppHelper.getRoutesDir(app)
        // Either the file action dialog or a toast marks the end of the export.
        settle { act.supportFragmentManager.fragments.any { it is app.dialog2.FileActionDialogFragment } || org.robolectric.shadows.ShadowToast.getLatestToast() != null }
        // Exactly one KML file must be in the routes directory.
        val file = dir.listFiles()!!.single { it.name.endsWith(".kml") }
        val back = routes.importFile(app, FileFormat.KML, Uri.fromFile(file), "Read back", null, null)!!.single()
        // Only latitude and longitude are compared, since the route points were given without
        // altitude or time.
        assertEquals(pts.map { it.latitude to it.longitude }, routes.getRoutePoints(back)!!.map { it.latitude to it.longitude })
    }

    @Test
    fun aTrackWrittenAsKmlAndAsKmzReadsBackIntoTheSamePoints() {
        val id = storedTrack("Morning walk")
        for (format in listOf(FileFormat.KML, FileFormat.KMZ)) {
            // Each format in turn is written to the cache directory under the base name round.
            val file = db.export(app, format, app.cacheDir, "round", longArrayOf(id))
            // A null result becomes an AssertionError that names the format.
            val back = db.importTrack(app, format, Uri.fromFile(file), "Read back", null, null) ?: throw AssertionError("$format: nothing read back")
            // format.name as the message tells which format failed.
            assertEquals(format.name, points(id), points(back.single()))
        }
    }

    @Test
    fun aRouteWrittenAsGpxAndAsKmzReadsBackIntoTheSamePoints() {
        // Southern and western coordinates, so negative values must survive both formats.
        val pts = listOf(GeoPoint(-33.5, -70.25), GeoPoint(-33.51, -70.24))
        val id = routes.insertRoute(RouteInfo("Andes"), pts)
        for (format in listOf(FileFormat.GPX, FileFormat.KMZ)) {
            val file = routes.export(app, format, app.cacheDir, "round", longArrayOf(id))!!
            val back = routes.importFile(app, format, Uri.fromFile(file), "Read back", null, null) ?: throw AssertionError("$format: nothing read back")
            assertEquals(format.name, pts.map { it.latitude to it.longitude }, routes.getRoutePoints(back.single())!!.map { it.latitude to it.longitude })
        }
    }

    @Test
    fun aTcxActivityIsImportedAsATrackWithItsPointsAndTimes() {
        // Two trackpoints a minute apart, each with a position and an altitude.
        val tcx = File(app.cacheDir, "ride.tcx").apply { writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"><Activities>
            <Activity Sport="Biking"><Id>2027-01-15T08:00:00Z</Id><Lap StartTime="2027-01-15T08:00:00Z"><Track>
            <Trackpoint><Time>2027-01-15T08:00:00Z</Time><Position><LatitudeDegrees>48.1</LatitudeDegrees><LongitudeDegrees>11.5</LongitudeDegrees></Position><AltitudeMeters>520</AltitudeMeters></Trackpoint>
            <Trackpoint><Time>2027-01-15T08:01:00Z</Time><Position><LatitudeDegrees>48.105</LatitudeDegrees><LongitudeDegrees>11.51</LongitudeDegrees></Position><AltitudeMeters>525</AltitudeMeters></Trackpoint>
            </Track></Lap></Activity></Activities></TrainingCenterDatabase>""") }
        val id = db.importTrack(app, FileFormat.TCX, Uri.fromFile(tcx), "Ride", null, null)!!.single()
        val t0 = java.time.Instant.parse("2027-01-15T08:00:00Z").toEpochMilli()
        // 48.1 and 11.5 degrees become 48_100_000 and 11_500_000 micro-degrees, altitudes 520 m
        // and 525 m, and the second point comes 60_000 ms after the first.
        assertEquals(listOf(listOf(48_100_000L, 11_500_000L, 520L, t0), listOf(48_105_000L, 11_510_000L, 525L, t0 + 60_000)), points(id))
    }

    /**
     * Wraps the given trkpt elements in a GPX 1.1 document with one track and one segment, written
     * to the cache directory.
     */
    private fun gpxTrack(name: String, trkpts: String) = File(app.cacheDir, "$name.gpx").apply {
        writeText("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>$name</name><trkseg>$trkpts</trkseg></trk></gpx>") }

    @Test
    fun aTrackImportedAsAGeneralizedRouteKeepsItsCornersAndPointsOver25mOffAndDropsTheRest() {
        // m is the number of metres in a degree of longitude at 47 N and n the number in a degree
        // of latitude, so metres east and north turn into degrees.
        val m = 111_195.0 * Math.cos(Math.toRadians(47.0)); val n = 111_195.0
        // metres east, north: 400 m east with points 10 m off the line and one 40 m off, a corner, 300 m north with points 10 m off
        val en = listOf(0 to 0, 100 to 10, 200 to 40, 300 to 10, 400 to 0, 410 to 100, 390 to 200, 400 to 300)
        // Each (east, north) pair becomes a point that many metres east and north of 47 N 11 E.
        val pts = en.map { (e, nn) -> GeoPoint(47.0 + nn / n, 11.0 + e / m) }
        val gpx = gpxTrack("Walk", pts.joinToString("") { "<trkpt lat=\"${it.latitude}\" lon=\"${it.longitude}\"/>" })
        // Unlike the other route imports, the last argument is a Flag set to true, and the
        // expected points are those of a generalized line.
        val id = routes.importFile(app, FileFormat.GPX, Uri.fromFile(gpx), "Walk", null, com.miberen.mapapp.Flag().apply { setValue(true) })!!.single()
        // Kept are the start, the point 40 m off the line, the corner at 400 m east and the end.
        // The points 10 m off either leg are dropped.
        assertEquals(listOf(0, 2, 4, 7).map { pts[it].latitude to pts[it].longitude }, routes.getRoutePoints(id)!!.map { it.latitude to it.longitude })
    }

    @Test
    fun gpxTimesInUtcAreReadAsTheSameInstantWhateverTheDevicesTimeZone() {
        // The default zone is saved so finally can restore it for later tests.
        val zone = java.util.TimeZone.getDefault()
        // A zone away from UTC, so reading the times as local time would shift them.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Santiago"))
        try {
            val gpx = gpxTrack("Timed", "<trkpt lat=\"48.1\" lon=\"11.5\"><time>2027-01-15T08:00:00Z</time></trkpt>" +
                "<trkpt lat=\"48.2\" lon=\"11.6\"><time>2027-01-15T08:01:00.750Z</time></trkpt>")
            val id = db.importTrack(app, FileFormat.GPX, Uri.fromFile(gpx), "Timed", null, null)!!.single()
            // t0 is the first time in epoch milliseconds, taken as UTC.
            val t0 = java.time.Instant.parse("2027-01-15T08:00:00Z").toEpochMilli()
            // the fraction of a second is dropped
            assertEquals(listOf(t0, t0 + 60_000), db.queryPointsOfTrack(id)!!.map { it.time })
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }
}
