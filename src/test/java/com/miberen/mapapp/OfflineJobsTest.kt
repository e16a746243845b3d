package com.miberen.mapapp

import app.lrt.task.DeleteBulkdownloadTask
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import app.geo.TileEnumerator
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo2.BoundingBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/** The offline-maps jobs: an area downloaded for offline use, stored downloads (list, details, coverage, delete) on the long-running-task service. */
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()


    /** Runs the main looper (and waits for the worker threads) until [done] holds. */
    private fun idleUntil(tries: Int = 100, done: () -> Boolean) = MainMap.idleUntil(tries, done = done)

    /** A tile server and a reverse geocoder on 127.0.0.1: tiles at "tiles/z/x/y.png" (each refused once when
     *  [failFirst]), "reverse" names every place. */
    private fun localServer(requests: MutableList<String>, failFirst: Boolean = false): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            if (failFirst && ex.requestURI.path !in requests) {
                requests.add(ex.requestURI.path); ex.sendResponseHeaders(500, -1); ex.close(); return@createContext
            }
            requests.add(ex.requestURI.path)
            val body = if (ex.requestURI.path.startsWith("/reverse"))
                """{"address":{"county":"Innsbruck","state":"Tyrol","country":"Austria"}}""".toByteArray()
            else ByteArray(300) { it.toByte() }
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        return "http://127.0.0.1:${s.address.port}/"
    }

    /** A tile-server layer as the user sets one up. */
    private fun newLayer(label: String, url: String = "http://127.0.0.1:9/tiles/") = CustomTileCacheInfo().apply {
        initialize(app, CustomTileCacheInfo.TileCacheConfig("osm", url, null, label, label, ".png", null, 0, 18, 256, true, false), null)
    }

    /** A tile-server layer the user added, stored in layers.db. */
    private fun tileServerLayer(label: String, url: String = "http://127.0.0.1:9/tiles/"): TiledMapLayer {
        val db = LayerDatabase.getInstance(app)
        return db.loadLayer(app, db.insertTileServerLayer(app, newLayer(label, url), true, false, null)!!.id)!!
    }

    private val bbox = BoundingBox(47.0, 12.0, 46.0, 11.0)

    /** A finished download of [bbox] at zooms 5-6 with its tiles on disk; returns its row id and the tile files. */
    private fun storedDownload(layer: TiledMapLayer): Pair<Long, List<File>> {
        val cacheDir = AppHelper.getLayerCacheDir(app, layer)!!
        val tiles = ArrayList<File>()
        TileEnumerator().enumerate(bbox, 5, 6, object : TileEnumerator.TileVisitor {
            override fun visit(tileX: Long, tileY: Long, tileZ: Int) {
                tiles.add(File(cacheDir, "$tileZ/$tileX/$tileY.png"))
            }
            override fun onZoomBounds(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}
            override fun finish() {}
            override fun isCancelled() = false
        })
        tiles.forEach { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(100)) }
        val n = tiles.size.toLong()
        return BulkDownloadStore.getInstance(app).insert(app, "Tyrol", null, layer, bbox, 5, 6, 1f, n, n, 0, 0, n * 4096) to tiles
    }

    /** Downloads [bbox] at zooms 5 and 6 from the tile layer [name] on the local server (each tile refused once if [failFirst]),
     *  started as the zoom step hands it on; the requests the server got and the finished download's row. */
    private fun downloadArea(name: String, failFirst: Boolean = false): Pair<List<String>, BulkDownloadStore.BulkDownload> {
        val requests = Collections.synchronizedList(ArrayList<String>())
        val base = localServer(requests, failFirst)
        System.setProperty("mapapp.nominatim.url", base.removeSuffix("/"))
        MainMap.open()
        MainMap.bindTaskService()
        val layer = tileServerLayer(name, base + "tiles/")
        // the box and the zooms as the zoom step hands them on
        val start = BulkDownloadStore.BulkDownload().apply {
            tcId = layer.layerId; tcClassName = layer.javaClass.name; bbox = this@OfflineJobsTest.bbox; fromZoom = 5; toZoom = 6; scale = 1f
        }
        val progress = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java,
            Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", start)).setup().get()
        // the progress screen (once the task service runs the download): the tiles drawn as they come, the counts beside them
        idleUntil { progress.findViewById<android.view.View>(R.id.cl_tiles_load) != null }
        for (id in listOf(R.id.bulk_download_progress, R.id.df_progress, R.id.cl_tiles_load, R.id.cl_net_speed)) MainMap.shown(progress.findViewById<android.view.View>(id))
        // (the store is one per process: rows of earlier tests stay)
        val store = BulkDownloadStore.getInstance(app)
        val newRow = { store.queryAll(null, null)!!.singleOrNull { it.tcId == layer.layerId && it.filesOverall > 0 && it.filesDl + it.filesExisting >= it.filesOverall } }
        idleUntil(600) { newRow() != null }
        return requests to (newRow() ?: throw AssertionError("rows: " + store.queryAll(null, null)!!.map { "${it.tcId}/${it.filesDl}+${it.filesExisting}/${it.filesOverall}" }))
    }

    @Test
    fun anAreaIsDownloadedAtTwoZoomsIntoTheCacheAndRecordedUnderItsPlaceName() {
        val (requests, row) = downloadArea("Local tiles")
        assertEquals("Innsbruck, Tyrol, Austria", row.name)
        // the row as the app's provider of stored downloads answers it
        app.contentResolver.query(android.net.Uri.parse("content://com.miberen.mapapp.BulkDownloadContentProvider/bulkdownloads"),
            arrayOf("name"), "_id=?", arrayOf(row.id.toString()), null)!!.use { assertTrue(it.moveToFirst()); assertEquals(row.name, it.getString(0)) }
        // 1° at zoom 5 and 6: two tiles in a row at each
        assertEquals(4L, row.filesOverall)
        for (t in listOf("5/16/11", "5/17/11", "6/33/22", "6/34/22")) {
            assertEquals(t, 300L, File(row.cachePath, "$t.png").length())
            assertTrue(t, requests.any { it.startsWith("/tiles/$t") })
        }
        // the task's last word counts the downloads that were still running when the enumeration ended
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        val texts = { nm.allNotifications.map { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() } }
        idleUntil { texts().contains(app.getString(com.miberen.mapapp.StringRes.cache_complete)) }
        assertTrue(texts().toString(), texts().contains(app.getString(com.miberen.mapapp.StringRes.cache_complete)))
    }

    @Test
    fun tilesThatFailedAreFetchedAgainOnARestartUntilTheAreaIsComplete() {
        val (requests, done) = downloadArea("Flaky tiles", failFirst = true)
        // each tile was refused once (pref cb_cachemap_restart_on_failures is on by default) and then fetched
        for (t in listOf("5/16/11", "5/17/11", "6/33/22", "6/34/22")) {
            assertEquals(t, 2, requests.count { it.startsWith("/tiles/$t") })
            assertEquals(t, 300L, File(done.cachePath, "$t.png").length())
        }
    }

    @Test
    fun aStoredDownloadIsListedAndOpensItsDetailsAndCoverage() {
        MainMap.open()
        MainMap.bindTaskService()
        val (id, tiles) = storedDownload(tileServerLayer("Tyrol tiles"))
        // the list, as a finished download opens it
        val list = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java,
            Intent(app, CachedMapsListFragmentActivity::class.java).putExtra("selected_blkDlId", id)).setup().get()
        val frag = list.supportFragmentManager.fragments.filterIsInstance<CachedMapsFragment>().single()
        idleUntil { frag.listAdapter != null }
        val pos = (0 until frag.listAdapter!!.count).single { (frag.listAdapter!!.getItem(it) as BulkDownloadStore.BulkDownload).id == id }
        frag.listView.performItemClick(frag.listAdapter!!.getView(pos, null, frag.listView), pos, 0)
        val details = shadowOf(list).nextStartedActivity
        assertEquals(CachedMapDetailsFragmentActivity::class.java.name, details.component!!.className)
        // the details: layer, area name and the tile count
        val detAct = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java, details).setup().get()
        assertEquals("Tyrol tiles", detAct.title.toString())
        assertEquals("${tiles.size} / ${tiles.size} (100%)", MainMap.shown(detAct.findViewById<TextView>(ResourceIds.resId2131297420)).text.toString())
        // "show coverage" opens the coverage map of this download
        shadowOf(detAct).clickMenuItem(1)
        val coverage = shadowOf(detAct).nextStartedActivity
        assertEquals(CacheCoverageFragmentActivity::class.java.name, coverage.component!!.className)
        val covAct = Robolectric.buildActivity(CacheCoverageFragmentActivity::class.java, coverage).setup().get()
        assertTrue(MainMap.shown(covAct.findViewById<TextView>(R.id.zoom_levels)).text.endsWith("5 - 6"))
        MainMap.shown(covAct.findViewById<android.view.View>(R.id.tilemap_preview_frag)) // the coverage map
    }

    @Test
    fun aStoredDownloadWhoseLayerIsGoneIsDeletedWithItsTilesOnTheTaskService() {
        MainMap.open()
        MainMap.bindTaskService()
        // the download's layer is no longer among the user's tile-server layers
        tileServerLayer("A"); tileServerLayer("B")
        val (id, tiles) = storedDownload(newLayer("Gone"))
        val cov = Robolectric.buildActivity(CacheCoverageFragmentActivity::class.java,
            Intent(app, CacheCoverageFragmentActivity::class.java).putExtra("_id", id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // the coverage screen offers to delete the download, and the task service deletes it
        cov.findViewById<android.widget.Button>(R.id.bt_resolve_error).performClick()
        idleUntil { BulkDownloadStore.getInstance(app).getById(id) == null }
        assertNull(BulkDownloadStore.getInstance(app).getById(id))
        assertFalse(tiles.any { it.exists() })
    }

    /** A deletion of a stored download that is cancelled (as the task service's cancel does) keeps the download, through
     *  which the tiles left on disk can still be deleted. */
    @Test
    fun aCancelledDeletionKeepsTheStoredDownloadWithItsTiles() {
        val map = MainMap.open()
        val (id, tiles) = storedDownload(tileServerLayer("Kept"))
        val store = BulkDownloadStore.getInstance(app)
        val task = DeleteBulkdownloadTask(map, store.getById(id)!!, null)
        task.attachService(Robolectric.buildService(com.miberen.mapapp.lrt.LongRunningTaskService::class.java).create().get())
        task.cancel()
        task.run()
        assertEquals(id, store.getById(id)?.id)
        assertTrue(tiles.all { it.exists() })
    }
}
