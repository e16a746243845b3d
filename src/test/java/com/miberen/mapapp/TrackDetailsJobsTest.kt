/*
 * Robolectric tests that follow a stored track from the map into its track list, its details
 * screen and that screen's menu jobs, and that check the track statistics, the elevation profile
 * and the track icon code directly. Each screen test saves a recorded walk through TrackDatabase
 * and taps the list's only row. It then builds the started details activity itself from the intent
 * taken off the application shadow. settle then pumps the looper until the awaited text, fragment
 * or row shows up. The database outlives each test, so noTracks empties it first.
 */
package com.miberen.mapapp

import app.geo.SharedFileHelper
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.TextView
import app.bulkdownload.ElevationProfileStore
import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import app.geo.UnitFormatter
import dialog.ShareDialogFragment
import com.miberen.mapapp.ui.AxisView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The track details, the track list and the elevation profile, each from the map. */
@RunWith(RobolectricTestRunner::class)
class TrackDetailsJobsTest {
    /**
     * Read on every access: RuntimeEnvironment gives the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched through getOrCompute on each use; tests reach the same store the screens read.
     */
    private val db get() = TrackDatabase.getOrCompute(app)

    @Before
    fun noTracks() {
        // Deletes every stored track id and also 64558, the id the tracking tests query the
        // running recording's points under. With this, detailsFromTheList can expect exactly one
        // row.
        db.deleteTracks(db.queryTrackInfos(null, null, null).map { it.id }.toLongArray() + 64558L)
    }

    /** Runs the main looper (and lets worker threads run) until [done] or about 5 s. */
    private fun settle(done: () -> Boolean) = MainMap.idleUntil(done = done)

    /** A recorded walk saved as track [name]: points 100 m apart, one a minute, with these speeds (m/s) and altitudes (m). */
    private fun storedTrack(name: String, speeds: List<Float>, alts: List<Double>, lat0: Double = 52.5, lon0: Double = 13.4): Long {
        // 100 / 111,195 degrees of latitude is about 100 m, so point i lies i × 100 m north; three
        // points give a 200 m walk. Times step by 60,000 ms, so that walk lasts 120 s. alts must
        // have at least as many entries as speeds.
        for (i in speeds.indices) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat0 + i * 100 / 111_195.0; longitude = lon0; altitude = alts[i]; time = 1_800_000_000_000L + i * 60_000L }, speeds[i], 0f)
        // The returned id is the key later compared with getTrackInfo and the elevation store.
        return db.saveRecordedTrack(geo2.TrackInfo(name, "", null))
    }

    /** The track list opened from the map's drawer hook, its only row tapped: the details screen it starts. */
    private fun detailsFromTheList(): TrackDetailsFragmentActivity {
        // openTrackList only records a start intent; nothing is launched until the next line
        // builds the activity from that intent.
        MainMap.open().openTrackList()
        val list = Robolectric.buildActivity(com.miberen.mapapp.lists.TrackListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)
        // Waits until the adapter holds one item and the RecyclerView has laid out one child, so
        // getChildAt(0) exists.
        settle { rv.adapter?.itemCount == 1 && rv.childCount == 1 }
        rv.getChildAt(0).performClick()
        // The row's click is expected to start the details activity; the assertion fails early if
        // it starts anything else.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TrackDetailsFragmentActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java, started).setup().visible().get()
    }

    /**
     * The raw text, whether or not the view is shown; shownText also goes through MainMap.shown.
     */
    private fun text(act: android.app.Activity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /** The text of the view [id] as shown on the screen (with a size). */
    private fun shownText(act: android.app.Activity, id: Int) = MainMap.shown(act.findViewById<TextView>(id)).text.toString()

    @Test
    fun trackDetails_fromTheList_statisticsAndChartsOfTheStoredPoints() {
        // Speeds 1, 2 and 1.5 m/s; altitudes rise 10 m and then fall 5 m.
        storedTrack("Morning walk", listOf(1.0f, 2.0f, 1.5f), listOf(40.0, 50.0, 45.0))
        val details = detailsFromTheList()
        // The statistics fill in after loading, so this waits for the point count and the altitude
        // gain before reading anything.
        settle { text(details, R.id.tv_points) == "3" && text(details, R.id.tv_alt_gain).isNotEmpty() }
        fun m(v: Double) = UnitFormatter.formatMeters(v, null).formatWithValue(details)
        assertEquals("Morning walk", shownText(details, R.id.tv_name))
        assertEquals("200 m", shownText(details, R.id.tv_distance))
        assertEquals(UnitFormatter.formatSeconds(120_000L), shownText(details, R.id.tv_duration))
        // 200 m over 120 s gives an average of about 1.67 m/s; the maximum below is the largest
        // stored speed, 2.0.
        assertEquals(UnitFormatter.formatSpeed(200.0 / 120, null).formatWithValue(details), text(details, R.id.tv_speed_avg))
        assertEquals(UnitFormatter.formatSpeed(2.0, null).formatWithValue(details), text(details, R.id.tv_speed_max))
        assertEquals(m(40.0) + " / " + m(50.0), text(details, R.id.tv_alt_min_max))
        // The gain is 50 − 40 = 10 m and the loss is 50 − 45 = 5 m, each shown after an up or down
        // arrow.
        assertEquals("\u2197" + m(10.0), text(details, R.id.tv_alt_gain))
        assertEquals("\u2198" + m(5.0), text(details, R.id.tv_alt_loss))
        // Each value's label must sit beside its field, as MainMap.labelBeside finds it.
        assertEquals(listOf(R.string.speed_avg, R.string.speed_max, R.string.altitude_min_max).map { details.getString(it) },
            listOf(R.id.tv_speed_avg, R.id.tv_speed_max, R.id.tv_alt_min_max).map { MainMap.labelBeside(details.findViewById(it)) })
        val speedChart = MainMap.shown(details.findViewById<AxisView>(R.id.axis_view_speed)).values
        // The chart's y values are the stored speeds in order, and the last x is the 200 m
        // distance.
        assertEquals(listOf(1.0f, 2.0f, 1.5f), speedChart.map { it.y })
        assertEquals(200.0, speedChart.last().x.toDouble(), 0.5)
    }

    @Test
    fun trackDetails_tapTheName_theEditDialogRenamesTheTrack() {
        val id = storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 40.0, 40.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_name) == "Morning walk" }
        (details.findViewById<TextView>(R.id.tv_name).parent as android.view.View).performClick()
        // The dialog may be attached to a child or a parent fragment manager, so the wait searches
        // both.
        settle { details.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it.parentFragmentManager.fragments }
            .any { it is app.dialog2.TrackEditDialogFragment } }
        val dlgFrag = details.supportFragmentManager.fragments.filterIsInstance<app.dialog2.TrackEditDialogFragment>().single()
        val dlg = dlgFrag.dialog as android.app.AlertDialog
        dlg.findViewById<EditText>(ViewIds.et_name)!!.setText("Evening walk")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that never holds makes settle run its full timeout, which gives the rename
        // time to be saved.
        settle { false }
        assertEquals("Evening walk", db.getTrackInfo(id)!!.label)
        assertEquals("Evening walk", text(details, R.id.tv_name))
    }

    @Test
    fun delete_fromTheDetailsMenuConfirmed_theTrackIsGoneAndItsDetailsClose() {
        val id = storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 40.0, 40.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_points) == "3" }
        // Menu item 4 is the delete entry.
        shadowOf(details).clickMenuItem(4)                          // delete
        var dlg: app.dialog2.ConfirmDialogFragment? = null
        // Captures the confirm dialog while waiting, because it is not yet there when the wait
        // starts.
        settle { details.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? app.dialog2.ConfirmDialogFragment }?.also { dlg = it } != null }
        (dlg!!.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A confirmed delete is expected to finish the details activity.
        settle { details.isFinishing }
        assertEquals(null, db.getTrackInfo(id))
        assertEquals(true, details.isFinishing)
    }

    @Test
    fun walkPlayback_dragTheSeekbar_theWalkTimeOfThatSecond() {
        storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 40.0, 40.0))
        val details = detailsFromTheList()
        val walkButton = details.findViewById<android.view.View>(R.id.bt_collapse_expand_walk)
        // The walk button is only visible once the track has loaded.
        settle { walkButton.visibility == android.view.View.VISIBLE }
        walkButton.performClick()                                  // opens the walk panel
        val seekbar = details.findViewById<android.widget.SeekBar>(R.id.seekbar_walk)
        settle { text(details, R.id.tv_walk_time).isNotEmpty() }
        // The seekbar has one step per second: the walk's 120 s give a max of 120.
        assertEquals(120, seekbar.max)                             // one step a second of the 2-minute walk
        // Calls the listener directly with fromUser = true, as a drag would. Step 60 is the first
        // point's time plus 60,000 ms.
        shadowOf(seekbar).onSeekBarChangeListener.onProgressChanged(seekbar, 60, true)
        assertEquals(DateFormatter.formatDateTime(1_800_000_060_000L), text(details, R.id.tv_walk_time))
    }

    @Test
    fun elevationProfile_loadedInTheDetails_altitudesFromTheWebApiStoredAndShown() {
        // Points the app's web API at the local stub before any request is made.
        System.setProperty("mapapp.webapi.url", WebApiStub.start())
        // a walk of 200 m north near Innsbruck (inside the web API's elevation grid), recorded without altitudes
        val id = storedTrack("Hill walk", listOf(1f, 1f, 1f), listOf(0.0, 0.0, 0.0), 47.25, 11.35)
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_points) == "3" }
        // Menu item 8 loads the elevation.
        shadowOf(details).clickMenuItem(8)                          // load elevation
        val store = ElevationProfileStore.getOrCompute(app)
        // The profile is read with the key (track id, -1); the wait also needs the details to show
        // the new gain.
        settle { store.getProfile(id, -1) != null && text(details, R.id.tv_alt_gain).isNotEmpty() }
        val heights = (0..2).map { String.format(java.util.Locale.ROOT, "%.1f", WebApiStub.heightAt(47.25 + it * 100 / 111_195.0, 11.35)).toDouble() }
        val profile = store.getProfile(id, -1)!!                     // the row in elevations.db
        assertEquals(heights.min(), profile.minElevation, 0.05)
        assertEquals(heights.max(), profile.maxElevation, 0.05)
        fun m(v: Double) = UnitFormatter.formatMeters(v, null).formatWithValue(details)
        assertEquals(m(profile.minElevation) + " / " + m(profile.maxElevation), text(details, R.id.tv_alt_min_max))
    }

    @Test
    fun googleEarth_fromTheDetails_installPromptWithoutIt_thenTheTrackAsATourOpenedInIt() {
        storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 50.0, 45.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_points) == "3" }
        // Menu item 9 is expected to ask for an install first, because no package of that name is
        // present yet.
        shadowOf(details).clickMenuItem(9)                          // view in Google Earth, not installed
        // The install prompt lives in a fragment's child manager, not in the activity's own
        // manager.
        settle { details.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is app.dialog2.GoogleEarthInstallDialog } } }
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.google.earth" })
        shadowOf(details).clickMenuItem(9)
        var earth: android.content.Intent? = null
        // Skips any other started intents until one aims at the installed package.
        settle { shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == "com.google.earth" }?.also { earth = it } != null }
        // The intent's data path names the written KML file, which is parsed here.
        val kml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(java.io.File(earth!!.data!!.path!!))
        val placemark = kml.getElementsByTagName("Placemark").item(0) as org.w3c.dom.Element
        // The tour's feature id extra must match the id of the first Placemark.
        assertEquals(earth!!.getStringExtra("com.google.earth.EXTRA.tour_feature_id"), placemark.getAttribute("id"))
        val coords = placemark.getElementsByTagName("gx:coord")
        // One gx:coord for each of the three stored points.
        assertEquals(3, coords.length)
        // gx:coord lists longitude, latitude and altitude separated by spaces; the second point is
        // 100 m north at 50 m altitude.
        val (lon, lat, alt) = coords.item(1).textContent.split(" ").map { it.toDouble() }
        assertEquals(13.4, lon, 1e-6); assertEquals(52.5 + 100 / 111_195.0, lat, 1e-6); assertEquals(50.0, alt, 0.1)
    }

    /** A track of segments, each given as points (metres north of 52.5 N 13.4 E, seconds into the walk). */
    private fun track(vararg segments: List<Pair<Double, Long>>) = geo2.Track2().apply {
        for (seg in segments) addSegment(geo2.Track2.TrackSegment().apply {
            // Only the latitude, longitude and time arguments are set from seg; the time is sec ×
            // 1000 ms after the walk's start.
            for ((north, sec) in seg) addPoint(geo2.TrackPoint(52.5 + north / 111_195.0, 13.4, 0f, 1f, 0f, 5f, 1_800_000_000_000L + sec * 1000))
        })
    }

    /** A track's box spans all its segments, and each segment keeps its own box. */
    @Test
    fun trackBox_twoSegments_spansBothAndLeavesEachSegmentsBox() {
        // Two segments, 0–100 m and 500–800 m north.
        val t = track(listOf(0.0 to 0L, 100.0 to 60L), listOf(500.0 to 600L, 800.0 to 720L))
        // The whole track's north edge is the 800 m point of the second segment.
        assertEquals(52.5 + 800 / 111_195.0, t.getBbox()!!.north, 1e-9)
        // The first segment still ends at 100 m, so computing the track box leaves it unchanged.
        assertEquals(52.5 + 100 / 111_195.0, t.segments[0].getBbox()!!.north, 1e-9)
    }

    /** A track's list icon (as GeoBitmapLoader renders it) marks its first point in the start colour and its last in the end colour. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun trackIcon_walkNorthToSouth_startMarkOnTopEndMarkBelow() {
        val style = TileMapRenderer.StrokeRouteStyle(app)
        // The line runs from 52.6 N south to 52.5 N, so the start lies at the icon's top and the
        // end at its bottom.
        val icon = TileMapRenderer(app, 100, 100, TileMapRenderer.ShapeType.Square).renderTrack(listOf(geo2.GeoPoint(52.6, 13.4), geo2.GeoPoint(52.5, 13.4)), style)
        // Half the stroke width, cut to whole pixels, locates the marks relative to the edges.
        val r = (style.paint.strokeWidth / 2).toInt()                     // each mark's centre lies half a stroke inside the icon
        // Column 49 is near the middle of the 100-pixel icon. Hex strings make a failing colour
        // readable.
        assertEquals(Integer.toHexString(style.startColor), Integer.toHexString(icon.getPixel(49, r - 1)))
        assertEquals(Integer.toHexString(style.endColor), Integer.toHexString(icon.getPixel(49, 100 - r)))
    }

    @Test
    fun trackStats_twoSegments_distanceDurationAndSpeedWithinTheSegmentsOnly() {
        // 100 m in 60 s, a pause of 9 minutes, then 300 m in 120 s
        val stats = geo2.TrackStats(track(listOf(0.0 to 0L, 100.0 to 60L), listOf(500.0 to 600L, 800.0 to 720L)))
        // 100 m + 300 m; the 400 m jump between segments is left out.
        assertEquals(400.0, stats.distance, 0.5)
        // 60 s + 120 s; the 9-minute pause is left out.
        assertEquals(180_000L, stats.duration)
        assertEquals(400.0 / 180, stats.avgSpeed, 0.01)
        // The second segment's distance goes on from the first's 100 m.
        assertEquals(100.0, stats.segmentStats[1].startDistance, 0.5)    // the second segment starts where the first ended
        // Index 2 is the first point of the second segment, after points 0 and 1.
        assertEquals(listOf(2), stats.segmentIndices)
    }

    @Test
    fun trackStats_oneSegmentOfTheTrack_onlyItsPoints() {
        // Only segment 1 is counted: points at 500, 800 and 900 m, 600 to 780 s.
        val stats = geo2.TrackStats(track(listOf(0.0 to 0L, 100.0 to 60L), listOf(500.0 to 600L, 800.0 to 720L, 900.0 to 780L)), 1, geo2.GeoRecord.Options())
        assertEquals(3, stats.pointCount)
        // 300 m + 100 m = 400 m, over 180 s.
        assertEquals(400.0, stats.distance, 0.5)
        assertEquals(180_000L, stats.duration)
    }

    @Test
    fun elevationCsv_profileOfTheTrackPoints_oneDistanceAltitudeRowAPoint() {
        // Three points: 0 and 100 m in the first segment, 500 m alone in the second.
        val stats = geo2.TrackStats(track(listOf(0.0 to 0L, 100.0 to 60L), listOf(500.0 to 600L)))
        val profile = geo2.ElevationProfile().apply { setPoints(stats.trackPoints!!, stats.segmentIndices) }
        // Writes the profile as a file in the cache directory and reads it back line by line.
        val csv = ElevationCsvExport.exportCsv(profile, app.cacheDir, "elevation.csv").readLines()
        assertEquals("Distance;Altitude", csv[0])
        // Profile distances run across the segment gap, so the third point lies at 500 m, unlike
        // TrackStats.distance.
        assertEquals(listOf(0.0, 100.0, 500.0), csv.drop(1).map { Math.round(it.substringBefore(';').toDouble()).toDouble() })
        // The only distance mark is at 500 m, where the second segment begins.
        assertEquals(listOf(500.0), profile.distanceMarks.map { Math.round(it).toDouble() })   // a mark where the second segment starts
    }

    @Test
    fun elevationCsv_fromTheDetailsMenu_aRowAPointOfTheTrackOfferedAsAFile() {
        storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 50.0, 45.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_alt_gain).isNotEmpty() }
        // Menu item 22 writes the elevation CSV.
        shadowOf(details).clickMenuItem(22)                         // elevation CSV
        // The file dialog appears once the CSV has been written.
        settle { details.supportFragmentManager.fragments.any { it is app.dialog2.FileActionDialogFragment } }
        val csv = java.io.File(SharedFileHelper.getSharedDir(details), "elevation.csv").readLines()
        // The column after ';' holds the stored altitudes in point order.
        assertEquals(listOf(40.0, 50.0, 45.0), csv.drop(1).map { it.substringAfter(';').toDouble() })
    }

    @Test
    fun charts_fromTheDetailsMenu_theChartsScreenOfTheSameTrack() {
        storedTrack("Morning walk", listOf(1.0f, 2.0f, 1.5f), listOf(40.0, 50.0, 45.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_points) == "3" }
        // Menu item 23 starts the charts screen; the next line checks which activity that is.
        shadowOf(details).clickMenuItem(23)                         // charts
        val started = shadowOf(details).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, started.component!!.className)
        val charts = Robolectric.buildActivity(ChartActivity::class.java, started).setup().visible().get()
        // The chart loads after setup; waits for all three speed values.
        settle { charts.findViewById<AxisView>(R.id.axis_view_speed).values.size == 3 }
        assertEquals(listOf(1.0f, 2.0f, 1.5f), MainMap.shown(charts.findViewById<AxisView>(R.id.axis_view_speed)).values.map { it.y })
    }

    @Test
    fun share_fromTheDetailsMenu_theTracksMapImageHandedToTheShareChooser() {
        // Reset before sharing, so the file provider starts fresh for this test.
        MainMap.freshSharedFilesProvider()
        storedTrack("Morning walk", listOf(1f, 1f, 1f), listOf(40.0, 50.0, 45.0))
        val details = detailsFromTheList()
        settle { text(details, R.id.tv_points) == "3" }
        // Menu item 11 opens the share dialog.
        shadowOf(details).clickMenuItem(11)                         // share
        var dlg: ShareDialogFragment? = null
        // The share dialog may be a top-level fragment or a child fragment.
        settle { details.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.firstNotNullOfOrNull { it as? ShareDialogFragment }?.also { dlg = it } != null }
        (dlg!!.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var chooser: android.content.Intent? = null
        settle { shadowOf(app).nextStartedActivity?.also { chooser = it } != null }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        // The stream URI is read through the content resolver and decoded as a bitmap.
        val shared = app.contentResolver.openInputStream(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM)!!).use { android.graphics.BitmapFactory.decodeStream(it) }
        // The dialog's "bmp" argument is the image it displays; the shared file must have the same
        // size.
        val shown = dlg!!.requireArguments().getParcelable<android.graphics.Bitmap>("bmp")!!
        assertEquals(shown.width to shown.height, shared.width to shared.height)
    }
}
