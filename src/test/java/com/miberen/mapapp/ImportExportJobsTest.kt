/*
 * Drives the app's import and export flows end to end under Robolectric. Files come in from
 * another app through a picked-document provider, pass the ImportSwitchActivity hand-off, and
 * reach the geo-data and shape import screens; waypoints are also written in each file format and
 * read back. Before each test the shared-files provider is reset, and the JVM's SAX factory is
 * swapped for NamespaceAwareSaxParsers through the system property; after it the property is
 * cleared. Most tests open the map first and then poll idleUntil until a screen shows its result,
 * because the analyses and copies finish later. Picked files reuse ImportJobsTest.PickedFiles, and
 * readable lets the resolver stream the provider's own URIs straight from the file.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.GridView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.dialog2.DbItemsFragment
import geo2.NamedLocation
import app.dialog2.AlertDialogFragment
import app.geo.SharedFileHelper
import app.kml.CsvReader
import app.kml.KmlReader2
import app.kml.TrackRecorder
import com.miberen.mapapp.ShareUtils.FileFormat.CSV
import com.miberen.mapapp.ShareUtils.FileFormat.GPX
import com.miberen.mapapp.ShareUtils.FileFormat.KML
import com.miberen.mapapp.ShareUtils.FileFormat.KMZ
import com.miberen.mapapp.ShareUtils.FileFormat.MIBEREN_WAYPOINT
import com.miberen.mapapp.wizard.ImportFragment
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import com.miberen.mapapp.wizard.ImportShapesActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import app.bulkdownload.ShapeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

/** The import and export jobs: a file opened with the app, geo data and shapes imported, export, sync. */
@RunWith(RobolectricTestRunner::class)
class ImportExportJobsTest {

    /**
     * A getter, so each access asks RuntimeEnvironment again instead of keeping one application in
     * a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its folders per authority for the whole process; each test's app has its own data folder (a fresh device). */
    @Before
    fun freshSharedFilesProvider() {
        MainMap.freshSharedFilesProvider()
        // JAXP reads this property in SAXParserFactory.newInstance() and creates the named class
        // by reflection, so all XML readers in the test get the namespace-aware wrapper. The class
        // therefore needs its public no-argument constructor.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxParsers::class.java.name)
    }

    @After
    fun jvmSaxParsers() {
        // Clearing the property brings back the JVM's default factory for test classes run later
        // in the same JVM.
        System.clearProperty("javax.xml.parsers.SAXParserFactory")
    }

    /** The provider's file [f] behind [uri] read straight from the file: this JVM does not open java.io to Robolectric's file descriptors. */
    private fun readable(uri: Uri, f: File): Uri = uri.also { shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() } }

    /**
     * Passes the class's wait limits to MainMap.idleUntil unchanged. The default predicate never
     * reports done.
     */
    private fun idleUntil(done: () -> Boolean = { false }) = MainMap.idleUntil(60, 100, done)

    /** [f] as another app's document: its provider answers name and size, the resolver gives its bytes. */
    private fun picked(f: File): Uri {
        // The provider registered under picked.files answers the name and size queries that the
        // import code makes for a picked file.
        Robolectric.setupContentProvider(ImportJobsTest.PickedFiles::class.java, "picked.files")
        val uri = Uri.parse("content://picked.files" + f.absolutePath)
        // The provider answers only queries. The bytes come from this supplier, which opens a new
        // stream each time the resolver is asked.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    /** Another app's GPX file of one track, "Walk", of two points. */
    private fun walkGpx() = File(app.cacheDir, "outside/walk.gpx").apply { parentFile!!.mkdirs()
        // Two trkpt elements in one trkseg, with no waypoints and no routes; the radio-button
        // tests depend on that.
        writeText("<gpx version=\"1.1\"><trk><name>Walk</name><trkseg><trkpt lat=\"50.1\" lon=\"8.6\"/><trkpt lat=\"50.2\" lon=\"8.7\"/></trkseg></trk></gpx>") }

    /**
     * Runs Robolectric's full setup lifecycle for cls with the given intent and returns the live
     * activity.
     */
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The analysis' feature lines that the import screen's grid shows (checked shown with a size). */
    private fun shownFeatures(import: ImportGeoDataActivity): List<String> {
        val grid = import.findViewById<GridView>(ViewIds.gv_content)
        // grid.adapter stays null until the screen has something to show, so its presence is the
        // wait condition.
        idleUntil { grid.adapter != null }
        // Fails unless the grid is actually laid out on screen with child rows, so a list that
        // exists only in the adapter does not pass.
        assertTrue(grid.isShown && grid.width > 0 && grid.height > 0 && grid.childCount > 0)
        // Reads every adapter item, not just the visible children, so rows scrolled off screen
        // still count. Each item must be a FeatureItem.
        return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as ImportGeoDataActivity.FeatureItem).name }
    }

    @Test
    fun aGpxTrackOfTwoSegmentsViewedInAnotherAppOpensWithTheAppAndIsAnalysedFromItsCopy() {
        MainMap.open()
        // Builds one trkseg whose points all have longitude 8.6. For example, segment(50.1, 50.2)
        // gives two trkpt elements.
        fun segment(vararg lats: Double) = "<trkseg>" + lats.joinToString("") { "<trkpt lat=\"$it\" lon=\"8.6\"/>" } + "</trkseg>"
        val gpx = File(app.cacheDir, "outside/walk.gpx").apply { parentFile!!.mkdirs()
            // Two segments of three points each, so the analysis should report 1 track, 2 segments
            // and 6 points.
            writeText("<gpx version=\"1.1\"><trk><name>Ridge</name>" + segment(50.1, 50.2, 50.3) + segment(50.5, 50.6, 50.7) + "</trk></gpx>") }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(picked(gpx), "application/gpx+xml")
        // Keeps only the app's own handler among all activities that take a VIEW intent of the GPX
        // MIME type. single fails if the manifest matches none or more than one.
        val handler = app.packageManager.queryIntentActivities(view, 0).single { it.activityInfo.packageName == app.packageName }
        assertEquals(ImportSwitchActivity::class.java.name, handler.activityInfo.name)
        // The VIEW intent is copied and aimed at the resolved class, so the switch gets the same
        // action, data and type an outside app would send.
        start(ImportSwitchActivity::class.java, Intent(view).setClassName(app, handler.activityInfo.name))
        // The switch must forward a SharedFilesProvider URI under imported/, with the file copied
        // into the app's cache subfolder, so the geo import reads that copy and not the outside
        // file.
        val next = MainMap.startedIntent(ImportGeoDataActivity::class.java, 100)
        assertEquals("content://com.miberen.mapapp.SharedFilesProvider/imported/walk.gpx", next.data.toString())
        assertEquals(gpx.readText(), File(AppHelper.getCacheSubdir(app), "walk.gpx").readText())
        // Makes the forwarded URI readable from the cached copy. visible() lays the screen out so
        // that shownFeatures can check the grid's size.
        val import = Robolectric.buildActivity(ImportGeoDataActivity::class.java,
            next.setData(readable(next.data!!, File(AppHelper.getCacheSubdir(app), "walk.gpx")))).setup().visible().get()
        val r = app.resources
        // Counts come first as plural strings (one track, two segments, six points), then feature
        // names without counts, in this exact order.
        assertEquals(listOf(r.getQuantityString(PluralResources.tracks, 1, 1), r.getQuantityString(PluralResources.track_segments, 2, 2),
            r.getQuantityString(PluralResources.points, 6, 6), "Waypoints", "Track points", "Metadata", "Route points"), shownFeatures(import))
        assertFalse(import.findViewById<Button>(ViewIds.btnImport).isEnabled) // free version: no import
    }

    @Test
    fun aCsvFileSentToTheAppIsAnalysedAsWaypoints() {
        MainMap.open()
        val csv = File(app.cacheDir, "outside/huts.csv").apply { parentFile!!.mkdirs()
            // Semicolon-separated with a header row. The second data row has an empty description.
            writeText("Name;Description;Latitude;Longitude\nHut;open in summer;47.4;10.95\nSummit;;47.42;10.98\n") }
        val uri = picked(csv)
        // sent as the app's own share (ShareUtils.shareStream) sends a file: the stream, also as the intent's data
        val send = Intent(Intent.ACTION_SEND).setDataAndType(uri, "text/csv").putExtra(Intent.EXTRA_STREAM, uri)
        val handler = app.packageManager.queryIntentActivities(send, 0).single { it.activityInfo.packageName == app.packageName }
        assertEquals(ImportSwitchActivity::class.java.name, handler.activityInfo.name)
        start(ImportSwitchActivity::class.java, Intent(send).setClassName(app, handler.activityInfo.name))
        val next = MainMap.startedIntent(ImportGeoDataActivity::class.java, 100)
        val import = Robolectric.buildActivity(ImportGeoDataActivity::class.java,
            next.setData(readable(next.data!!, File(AppHelper.getCacheSubdir(app), "huts.csv")))).setup().visible().get()
        // Only the first feature line is checked: the two data rows are counted as two waypoints.
        assertEquals(app.resources.getQuantityString(PluralResources.waypoints, 2, 2), shownFeatures(import).first())
    }

    @Test
    fun waypointsSharedFromTheListAsGpxAreAFileThatReadsBackIntoTheSameWaypoints() {
        val map = MainMap.open()
        // Empties the table, so the two waypoints inserted next are all that the selection and the
        // read-back can find.
        val store = WaypointStore.get(app).apply { getDatabase().execSQL("delete from waypoints") }
        store.insertWaypointRow(NamedLocation("Summit", 47.42, 10.98, 0L))
        store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        // Opens the waypoint list with both named waypoints selected, and returns the list
        // activity together with its action mode.
        val (act, mode) = MainMap.waypointListWithSelection(map, "Summit", "Hut")
        mode.menu.performIdentifierAction(5, 0); idleUntil { true } // export (share)
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<DbItemsFragment>().single()
        // Measures and lays out the list by hand; a RecyclerView that has not been laid out has no
        // children for getChildAt(0) to return.
        val formats = dlg.requireView().findViewById<RecyclerView>(ResourceIds.recyclerview).apply { measure(600, 1000); layout(0, 0, 600, 1000) }
        formats.getChildAt(0).performClick() // the first format, GPX
        dlg.requireView().findViewById<Button>(ResourceIds.shareButton).performClick()
        // Waits until some activity start has been recorded. That intent wraps the share itself in
        // EXTRA_INTENT, the way a chooser does.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must come from the app's own SharedFilesProvider and be typed as GPX.
        assertEquals(listOf("com.miberen.mapapp.SharedFilesProvider", "application/gpx+xml"), listOf(uri.authority, share.type))
        assertTrue(uri.path!!.endsWith(".gpx"))
        // Maps the provider URI back to the file of the same name in the shared folder so the
        // resolver can open it, then imports it under the name Read back.
        val back = store.importFile(app, null, readable(uri, File(SharedFileHelper.getSharedDir(app), uri.lastPathSegment!!)), "Read back", null, null)!!
        // Only entries whose enabled flag is false are compared. Comparing sets ignores the order
        // the file lists them in.
        val read = store.loadWaypoints(back)!!.filter { !it.enabled }.map { Triple(it.label, it.latitude, it.longitude) }
        assertEquals(setOf(Triple("Summit", 47.42, 10.98), Triple("Hut", 47.40, 10.95)), read.toSet())
    }

    @Test
    fun aGeoJsonFileOpenedWithTheAppIsImportedAsAShapeUnderTheNameTyped() {
        val main = MainMap.open()
        // One Point and one LineString feature. GeoJSON coordinates put longitude first, so the
        // Point lies at latitude 48.5 and longitude 11.25.
        val geojson = File(app.cacheDir, "outside/trails.geojson").apply { parentFile!!.mkdirs(); writeText(
            """{"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{"name":"Spring"},"geometry":{"type":"Point","coordinates":[11.25,48.5]}},
              {"type":"Feature","properties":{"name":"Trail"},"geometry":{"type":"LineString","coordinates":[[11.2,48.4],[11.3,48.45]]}}]}""") }
        val store = ShapeStore.getInstance(app)
        // The shape count before the import, so the test works whatever shapes already exist.
        val before = store.queryShapes(null, null).size
        // Robolectric only records this start. The next line picks up the recorded intent and runs
        // the switch with it.
        main.startActivity(Intent(main, ImportSwitchActivity::class.java).setData(picked(geojson)).putExtra("start_from_app", true))
        start(ImportSwitchActivity::class.java, MainMap.startedIntent(ImportSwitchActivity::class.java, 100))
        // The switch must send a .geojson file to the shape import, not to the geo-data import.
        val import = start(ImportShapesActivity::class.java, MainMap.startedIntent(ImportShapesActivity::class.java, 100))
        // The name field is filled with the file name once the file has been read. Waiting on it
        // puts the checks that follow after the analysis.
        idleUntil { import.findViewById<android.widget.EditText>(ResourceIds.etName).text.toString() == "trails.geojson" }
        MainMap.shown(import.findViewById<android.widget.EditText>(ResourceIds.etName)); MainMap.shown(import.findViewById<android.view.View>(ResourceIds.mapContainer))
        val paths = MainMap.shown(import.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchPaths))   // the file's one path, shown and kept
        // The one LineString counts as one path, and its switch is on.
        assertEquals(listOf(app.resources.getQuantityString(R.plurals.paths, 1, 1), "true"), listOf(paths.text.toString(), paths.isChecked.toString()))
        import.findViewById<android.widget.EditText>(ResourceIds.etName).setText("Pond walk")
        // Imports the file under the typed name Pond walk. The shape list started after the import
        // is the next recorded start.
        MainMap.shown(import.findViewById<Button>(ResourceIds.btImport)).performClick()
        val list = start(ShapeListFragmentActivity::class.java, MainMap.startedIntent(ShapeListFragmentActivity::class.java, 100))
        // The list fragment is found by its tag frg, and each of its rows is a TrackPoint.
        val rows = (list.supportFragmentManager.findFragmentByTag("frg") as app.geo.io.ShapeListFragment).listView
        // Rows load later, so the test waits until there is one more row than there were shapes
        // before.
        idleUntil { rows.count > before }
        assertTrue((0 until rows.count).any { (rows.getItemAtPosition(it) as TrackPoint).label == "Pond walk" })
        val shapes = store.queryShapes(null, null)
        assertEquals(before + 1, shapes.size)
        // The shape with the highest id is the one just saved. Its Point may be kept as a point or
        // as a marker, so the two counts are added.
        val saved = store.loadFeatureCollection(app, shapes.maxBy { it.id }.id)!!
        assertEquals(listOf(1, 1), listOf(saved.points.size + saved.markers.size, saved.paths.size))
    }

    @Test
    fun behindTheLicenceCheckAnAnalysedCsvFileIsImportedAsWaypointsAndTheListOpens() {
        MainMap.open()
        val store = WaypointStore.get(app).apply { getDatabase().execSQL("delete from waypoints") }
        val csv = File(app.cacheDir, "outside/huts.csv").apply { parentFile!!.mkdirs()
            writeText("Name;Description;Latitude;Longitude\nHut;open in summer;47.4;10.95\nSummit;;47.42;10.98\n") }
        val uri = picked(csv)
        val import = start(ImportGeoDataActivity::class.java, Intent(app, ImportGeoDataActivity::class.java).setData(uri))
        // Waits for the dialog itself instead of a fixed time.
        idleUntil { import.supportFragmentManager.fragments.any { it is UpgradeDialogFragment } }
        assertTrue(import.supportFragmentManager.fragments.any { it is UpgradeDialogFragment }) // the free version: the upgrade offer
        assertFalse(import.findViewById<Button>(ViewIds.btnImport).isEnabled)
        // behind the check: the import its button starts, with the screen's arguments
        import.supportFragmentManager.beginTransaction().add(ImportFragment().apply { arguments = androidx.core.os.bundleOf(
            "import.task.type" to 2, "import.task.import_type" to 2, "import.task.import_name" to "Huts", "import.uri" to uri) }, "task").commit()
        // The import ends by starting the waypoint list. Waiting for that start makes the database
        // reads below come after the import has finished.
        MainMap.startedIntent(WaypointListFragmentActivity::class.java, 100)
        // The import must create exactly one row whose itemType is 1, labelled with the import
        // name; its waypoints hang under it through parentId.
        val folder = store.queryWaypoints("itemType = ?", arrayOf("1")).single()
        assertEquals("Huts", folder.label)
        val rows = store.queryWaypoints("parentId = ?", arrayOf(folder.id.toString())).map { listOf(it.label, it.label2, it.latitude, it.longitude) }
        // The empty CSV description reads back as an empty string, not as null.
        assertEquals(setOf(listOf("Hut", "open in summer", 47.4, 10.95), listOf("Summit", "", 47.42, 10.98)), rows.toSet())
    }

    @Test
    fun waypointsWrittenInEachFormatReadBackIntoTheSameWaypoints() {
        MainMap.open()
        val store = WaypointStore.get(app)
        // The first name mixes an umlaut, an ampersand, angle brackets and quotes, and the second
        // point has a negative latitude and longitude. Together they test escaping, text encoding
        // and signs in every format.
        val wps = listOf(NamedLocation("Bäck & <Hut> \"1\"", 47.40, 10.95, 0L).apply { label2 = "beds & food" },
            NamedLocation("Summit", -33.5, -70.25, 0L).apply { label2 = "" })
        // Each format writes to the shared folder under the base name round and is imported back.
        // A null import result fails with the format's name.
        for (format in listOf(GPX, KML, KMZ, CSV, MIBEREN_WAYPOINT)) {
            val file = store.writeFile(app, format, SharedFileHelper.getSharedDir(app), "round", wps)
            val ids = store.importFile(app, format, Uri.fromFile(file), "back", null, null) ?: throw AssertionError("$format: nothing read back")
            val read = store.loadWaypoints(ids)!!.filter { !it.enabled }
            // A null label2 is read as empty, so a format that drops an empty description still
            // matches. The lists are compared in order, so each format must keep the order of the
            // waypoints.
            assertEquals(format.name, wps.map { listOf(it.label, it.label2, it.latitude, it.longitude) },
                read.map { listOf(it.label, it.label2 ?: "", it.latitude, it.longitude) })
        }
    }

    @Test
    fun csvRowsAreSemicolonSeparatedAndRowsWithoutCoordinatesAreLeftOut() {
        // The third row uses commas, so it is one single field with no coordinates. The fourth row
        // has a latitude that is not a number. Both rows are dropped, which leaves only Hut.
        val rows = CsvReader().read(("Name;Description;Latitude;Longitude;Altitude\n" +
            "Hut;beds, food;47.4;10.95;2100\n" + "Lake,,47.1,10.2\n" + "Pass;;not a number;10.5\n").byteInputStream())
        assertEquals(listOf("Hut"), rows.map { it.label })
        // A comma inside a semicolon-separated field stays part of that field, and the altitude
        // column is read as a Float.
        assertEquals(listOf("beds, food", 47.4, 10.95, 2100f), rows[0].let { listOf(it.label2, it.latitude, it.longitude, it.altitude) })
    }

    @Test
    fun kmlCoordinatesAreReadAsLongitudeLatitudeAltitudeAcrossLinesAndSpaces() {
        // A Point with spaces around its tuple, and a LineString whose tuples are split by a line
        // break and by runs of spaces; the last tuple has no altitude.
        val kml = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Peak</name><Point><coordinates> 11.25,48.5,2100 </coordinates></Point></Placemark>
            <Placemark><name>Ridge</name><LineString><coordinates>11.2,48.4,1000
              11.3,48.45,1100   11.4,48.5</coordinates></LineString></Placemark></Document></kml>"""
        val content = TrackRecorder()
        KmlReader2().readStream(app, content, kml.byteInputStream(), null)
        // KML tuples are longitude, latitude, altitude, so 11.25,48.5,2100 gives latitude 48.5,
        // longitude 11.25 and altitude 2100.
        val peak = content.getWaypoints().single()
        assertEquals(listOf("Peak", 48.5, 11.25, 2100f), listOf(peak.label, peak.latitude, peak.longitude, peak.altitude))
        // The tuple 11.4,48.5 has no altitude and is expected to read as 0f.
        assertEquals(listOf(listOf(48.4, 11.2, 1000f), listOf(48.45, 11.3, 1100f), listOf(48.5, 11.4, 0f)),
            content.getTracks().single().segments.single().points!!.map { listOf(it.latitude, it.longitude, it.altitude) })
    }

    /** A GPX track analysed in the import screen is offered as a track, or as a route: one choice of the three at a time. */
    @Test
    fun aGpxTrackInTheImportScreenIsImportedAsTrackOrAsRouteOneChoiceAtATime() {
        MainMap.open()
        val gpx = walkGpx()
        val import = start(ImportGeoDataActivity::class.java, Intent(app, ImportGeoDataActivity::class.java).setData(picked(gpx)))
        // Index 0 is waypoints, 1 is track and 2 is route.
        val radios = listOf(ViewIds.rb_waypoints, ViewIds.rb_track, ViewIds.rb_route).map { import.findViewById<android.widget.RadioButton>(it) }
        // The track button is expected to be checked once the analysis is done, which makes it the
        // wait condition.
        idleUntil { radios[1].isChecked }
        assertEquals("Walk", MainMap.shown(import.findViewById<android.widget.EditText>(ViewIds.et_name)).text.toString())
        // Every button must actually be shown on screen, not just present in the layout.
        radios.forEach { MainMap.shown(it) }
        assertEquals(listOf(false, true, false), radios.map { it.isChecked })
        assertFalse(radios[0].isEnabled) // no routes or waypoints in the file
        // Choosing route unchecks track, and choosing track afterwards unchecks route, so the
        // three buttons act as a single group.
        radios[2].performClick()
        assertEquals(listOf(false, false, true), radios.map { it.isChecked })
        radios[1].performClick()
        assertEquals(listOf(false, true, false), radios.map { it.isChecked })
    }

    /** The app sent to the background while the file is analysed: the analysis ends there, and shows on return. */
    @Test
    fun aFileAnalysedWhileTheAppIsInTheBackgroundShowsItsResultOnReturn() {
        MainMap.open()
        val gpx = walkGpx()
        val uri = picked(gpx)
        // The supplier blocks on this latch, so no read of the file can finish until the test
        // counts it down.
        val reading = java.util.concurrent.CountDownLatch(1)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { reading.await(); gpx.inputStream() }
        val screen = Robolectric.buildActivity(ImportGeoDataActivity::class.java, Intent(app, ImportGeoDataActivity::class.java).setData(uri)).setup()
        // Takes the screen to the background and saves its state while the read is still held
        // back.
        screen.pause().stop().saveInstanceState(android.os.Bundle())
        reading.countDown()
        // Removal of the fragment tagged frg_pgr marks the end of the analysis, which finishes
        // while the screen is stopped.
        idleUntil { screen.get().supportFragmentManager.findFragmentByTag("frg_pgr") == null }
        // Brings the screen back to the foreground. The stored result must then reach the radio
        // buttons and the name field.
        screen.start().resume()
        idleUntil { screen.get().findViewById<android.widget.RadioButton>(ViewIds.rb_track).isChecked }
        assertEquals("Walk", MainMap.shown(screen.get().findViewById<android.widget.EditText>(ViewIds.et_name)).text.toString())
    }

    @Test
    fun aMalformedGpxFileIsRejectedByTheAnalysisWithTheParsersMessage() {
        MainMap.open()
        // The name element is never closed before </wpt>, so the XML is not well formed.
        val gpx = File(app.cacheDir, "outside/broken.gpx").apply { parentFile!!.mkdirs(); writeText("<gpx><wpt lat=\"50.1\" lon=\"8.6\"><name>A</wpt></gpx>") }
        val import = start(ImportGeoDataActivity::class.java, Intent(app, ImportGeoDataActivity::class.java).setData(picked(gpx)))
        idleUntil { import.supportFragmentManager.fragments.any { it is AlertDialogFragment } }
        val error = import.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single().requireArguments().getString("msg") // one dialog
        // The expected message comes from the same bytes parsed by the factory the property
        // selects, so it matches the text the app's parser produces.
        val expected = try { javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(gpx.inputStream(), org.xml.sax.helpers.DefaultHandler()); "" }
            catch (e: org.xml.sax.SAXException) { e.localizedMessage }
        assertEquals(expected, error)
        assertFalse(import.findViewById<Button>(ViewIds.btnImport).isEnabled)
    }
}

/**
 * The SAX parsers a device hands out (Expat) report each element's local name; the JVM's do so only when
 * namespace-aware, which the device's are by default. The readers (GpxParser) look at local names.
 */
class NamespaceAwareSaxParsers : SAXParserFactory() {
    /**
     * Names the JDK's built-in Xerces factory directly, so creating it does not go back through
     * the system property and build this wrapper again.
     */
    private val jvm = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null).apply { isNamespaceAware = true }
    override fun newSAXParser(): SAXParser = jvm.newSAXParser()
    /**
     * Features set on this factory are passed on to the delegate, whose parsers are the ones
     * handed out.
     */
    override fun setFeature(name: String, value: Boolean) = jvm.setFeature(name, value)
    override fun getFeature(name: String) = jvm.getFeature(name)
}
