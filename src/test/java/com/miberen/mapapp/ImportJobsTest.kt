/*
 * Follows files opened with the app through ImportSwitchActivity to the screen for their type. An
 * MBTiles file is copied into the map folder and handed to the MBTiles wizard, and a GPX file goes
 * to the geo-data import; the wizard's info fragment, hosted directly, writes the layer row.
 * Robolectric only records startActivity calls, so started polls the recorded starts until one
 * names the expected class, and follow then builds that screen from its intent. PickedFiles stands
 * in the other app's provider for both test classes, and mbtiles writes the small MBTiles database
 * used as input.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.bulkdownload.LayerDatabase
import app.mapcache.ui.MBTilesInfoFragment
import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import mbtiles.MbTilesDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {

    @Test
    fun anMbtilesFileOpenedWithTheAppIsCopiedAndHandedToTheMbtilesWizard() {
        val main = MainMap.open()
        // as WizardLauncher hands a picked file over
        main.startActivity(Intent(main, ImportSwitchActivity::class.java).setData(picked(mbtiles(File(main.cacheDir, "tiny.mbtiles")))).putExtra("start_from_app", true))
        // Each hop runs the screen the previous one started: the switch, then the assistant, then
        // the MBTiles wizard.
        follow(ImportSwitchActivity::class.java)
        follow(AddMapAssistantActivity::class.java)
        val wizard = follow(AddMBTilesLayerFragmentActivity::class.java)
        // The copy in the map files folder keeps the picked file's name.
        val copy = File(AppHelper.getMapFilesDir(main), "tiny.mbtiles")
        assertEquals(copy.absolutePath, wizard.intent.getStringExtra("fpath"))
        // The copy must open as an MBTiles database whose metadata name is Tiny.
        assertEquals("Tiny", MbTilesDatabase(copy).getName())
        assertTrue(wizard.isFinishing) // the free version has no MBTiles licence (flag 2048)
    }

    /** The screen turned while the map file is copied: the new screen hands the copy on and closes. */
    @Test
    fun aMapFileCopiedWhileTheScreenTurnsIsStillHandedOn() {
        val main = MainMap.open()
        val uri = picked(mbtiles(File(main.cacheDir, "tiny.mbtiles")))
        val copying = java.util.concurrent.CountDownLatch(1)
        // The read waits on the latch, so the assistant is recreated in the middle of the copy.
        // The supplier opens the file again from the URI path.
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { copying.await(); File(uri.path!!).inputStream() }
        val assistant = Robolectric.buildActivity(AddMapAssistantActivity::class.java, Intent(main, AddMapAssistantActivity::class.java).setData(uri)).setup()
        // The instance that started the copy is replaced. The copy must still reach the wizard
        // through the new instance.
        assistant.recreate()
        copying.countDown()
        // Waits for the wizard start after the read has been released.
        started(AddMBTilesLayerFragmentActivity::class.java)
        assertTrue(assistant.get().isFinishing)
    }

    @Test
    fun aGpxFileOpenedWithTheAppGoesToTheGeoDataImport() {
        val main = MainMap.open()
        // A GPX file holding a single waypoint.
        val gpx = File(main.cacheDir, "walk.gpx").apply { writeText("<gpx version=\"1.1\"><wpt lat=\"50.1\" lon=\"8.6\"><name>A</name></wpt></gpx>") }
        val uri = picked(gpx)
        main.startActivity(Intent(main, ImportSwitchActivity::class.java).setData(uri).putExtra("start_from_app", true))
        follow(ImportSwitchActivity::class.java)
        // With start_from_app set, the switch forwards the picked URI unchanged instead of a
        // cached copy.
        assertEquals(uri, started(ImportGeoDataActivity::class.java).data)
    }

    @Test
    fun theMbtilesWizardAddsTheFileAsALayer() {
        // Starts from a fresh layer database, so the layer row queried below can only come from
        // this test.
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        // Writes the file straight into the map files folder, where the copy step would have
        // placed it.
        val file = mbtiles(File(AppHelper.getMapFilesDir(main), "tiny.mbtiles"))
        // behind the licence check: the wizard fragment AddMBTilesLayerFragmentActivity hosts, with its extras
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MBTilesInfoFragment().apply { arguments = bundleOf("fpath" to file.absolutePath) }).commitNow()
        // Waits until the metadata name is shown, so the file has been read before the first
        // proceed.
        settle { host.findViewById<TextView>(R.id.tvMetaName)?.text == "Tiny" }
        host.findViewById<Button>(R.id.btProceed).performClick()
        // The predicate never holds, so this waits out idleUntil's limit instead of waiting for a
        // condition.
        settle { false }
        host.findViewById<Button>(R.id.btProceed).performClick()
        settle { host.isFinishing }
        // Reads layers.db directly and read-only, to check what the wizard stored.
        SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select label, class, min_zoom, max_zoom from layers where vctrmap_src_fpath=?", arrayOf(file.absolutePath)).use {
                assertTrue(it.moveToFirst())
                // The zoom range 1 to 2 matches the minzoom and maxzoom metadata that mbtiles
                // writes.
                assertEquals(listOf("Tiny", "com.miberen.mapapp.MBTilesTCInfo", "1", "2"), (0 until 4).map { c -> it.getString(c) })
            }
        }
    }

    /** The document provider of the app a file is picked from: it answers the file's name and size. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with one row holding the name and length of the file at the URI's
         * path, whatever projection or selection is asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            File(uri.path!!).let { f -> MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) } }
        /**
         * Offers no type, and inserts, deletes and updates change nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A tiny MBTiles file (test data): metadata and one PNG tile. */
    private fun mbtiles(f: File): File {
        f.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("create table metadata (name text, value text)")
            db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)")
            // The metadata holds the name Tiny, the PNG format, zooms 1 to 2, and bounds in
            // MBTiles order: west, south, east, north.
            for ((k, v) in listOf("name" to "Tiny", "format" to "png", "minzoom" to "1", "maxzoom" to "2", "bounds" to "5.0,45.0,15.0,55.0"))
                db.execSQL("insert into metadata values (?, ?)", arrayOf(k, v))
            // A blank 256 by 256 ARGB bitmap, compressed to PNG bytes, becomes the tile data.
            val png = ByteArrayOutputStream().also { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Stored at zoom 1, column 1, row 0.
            db.execSQL("insert into tiles values (1, 1, 0, ?)", arrayOf(png.toByteArray()))
        }
        return f
    }

    /** [f] as a picked document: a provider answers its name and size, the resolver gives its bytes. */
    private fun picked(f: File): Uri {
        // Same picked-file setup as in ImportExportJobsTest: PickedFiles answers name and size,
        // and the supplier streams the file itself.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
        val uri = Uri.parse("content://picked.files" + f.absolutePath)
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    /** Waits until the screen [cls] is started, and starts it. */
    private fun <T : Activity> follow(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    private fun started(cls: Class<*>): Intent {
        val app = RuntimeEnvironment.getApplication()
        var next: Intent? = null
        // Each poll takes the next recorded start and drops starts of other classes, until one
        // names cls.
        if (MainMap.idleUntil(100, 100) { next = shadowOf(app).nextStartedActivity; next?.component?.className == cls.name }) return next!!
        // On timeout the message quotes the latest toast, so a screen that refused to go on with a
        // message shows up in the failure.
        throw AssertionError("${cls.simpleName} not started; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    /**
     * Waits with the same limits that idleUntil uses in ImportExportJobsTest.
     */
    private fun settle(done: () -> Boolean) = MainMap.idleUntil(60, 100, done)

    /**
     * Moves the main looper's clock 100 ms forward and runs everything that falls due in that
     * time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
}
