/*
 * Starts a new bulk map download or restarts a stored one, and hosts BulkDownloadFragment.
 * onCreate picks a path from the intent: with a parcelled BulkDownload it resolves a place name,
 * builds the map layer and inserts a store row on the IO dispatcher. With a stored id it loads
 * that row and its layer instead, and with neither it only shows the fragment. Once the data is
 * ready it creates a LongRunningTaskConnector, whose onConnected callback builds a
 * MapCacheDownloadTask, starts it and adds the fragment. The back key and the dialog callbacks
 * then finish the activity or cancel that task.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.bulkdownload.BulkDownloadStore
import app.dialog2.AlertDialogFragment
import app.geo.AppFiles
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ScreenUtils
import com.miberen.mapapp.lrt.LongRunningTaskConnector
import res.ResStrings
import geo.search.NominatimReverseGeocoder
import geo2.BoundingBox
import geo2.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Starts a new or restarts a stored bulk download and hosts its fragment.
 */
class BulkDownloadProgressFragmentActivity : AppCompatActivity(), LongRunningTaskConnector.ConnectionListener,
    AlertDialogFragment.Callback {

    /**
     * Stays null until the store work succeeds, so onConnected can only run after mapLayer and
     * downloadId are set.
     */
    private var downloader: LongRunningTaskConnector? = null
    /**
     * onCreate sets at most one of these two; onConnected prefers startDlInfo when both are
     * present.
     */
    private var startDlInfo: BulkDownloadStore.BulkDownload? = null
    private var restartDlInfo: BulkDownloadStore.BulkDownload? = null

    /**
     * Assigned on the IO dispatcher and read later in buildDownloadTask, which requires it to be
     * non-null.
     */
    private var mapLayer: TiledMapLayer? = null
    /**
     * -1 means there is no stored row; otherwise it holds the id of the row that was inserted or
     * loaded.
     */
    private var downloadId: Long = -1

    // shared client for reverse geocoding
    private val httpClient = AppFiles()

    /**
     * Constructs a [MapCacheDownloadTask] from a [BulkDownloadStore.BulkDownload] object.
     */
    private fun buildDownloadTask(blkDlInfo: BulkDownloadStore.BulkDownload): MapCacheDownloadTask {
        // Throws if mapLayer or the download's bbox is null.
        return MapCacheDownloadTask(
            this,
            mapLayer!!,
            blkDlInfo.bbox!!,
            blkDlInfo.fromZoom,
            blkDlInfo.toZoom,
            blkDlInfo.scale,
            downloadId,
        )
    }

    private fun reverseGeocode(point: GeoPoint): String? {
        return try {
            // fetch is synchronous, so this blocks and must run off the main thread, as it does
            // inside withContext(Dispatchers.IO).
            val reqUrl = NominatimReverseGeocoder(this).buildReverseUrlDefault(point.latitude, point.longitude)
            val body = httpClient.fetch(reqUrl).result
            if (body != null) {
                val resObj = JSONObject(body)
                // Any failure, such as a network error, bad JSON or a missing "address" object, is
                // logged and becomes null, and resolvePlaceName then falls back to formatted
                // coordinates.
                NominatimReverseGeocoder.joinDistinct(resObj.getJSONObject("address"), "county", "state", "country", "continent")
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Try to resolve a human-readable place name for the given bounding box.
     *
     * Uses reverse-geocoding of the bbox center to build a name
     * (e.g. "County, State, Country, Continent"). If no name can be resolved,
     * falls back to a formatted coordinate string.
     *
     * Intended to be called off the UI thread, as it performs synchronous network I/O.
     */
    private fun resolvePlaceName(bbox: BoundingBox): String {
        val center = bbox.center()
        val placeName = reverseGeocode(center)
        return placeName
            ?: CoordFormatFactory.fromPreferences(this).formatObjectWithType(this, center, " ")
    }

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        finish()
    }

    override fun onDialogNegative(requestCode: Int, data: Intent?) {
        // Cancels the running task before closing; onDialogResult closes without cancelling.
        downloader?.getCurrentTask()?.cancel()
        finish()
    }

    override fun onDialogDismissed(requestCode: Int) {}

    override fun onConnected() {
        // With neither download info set, no task is built and nothing is shown.
        val task = (startDlInfo ?: restartDlInfo)?.let { buildDownloadTask(it) }
        if (task != null && downloader?.tryStartTask(task) == true) {
            val fm = supportFragmentManager
            // The tag check keeps a second fragment from being added if onConnected runs again.
            if (fm.findFragmentByTag("blk_frg") == null) {
                fm.beginTransaction().replace(android.R.id.content, BulkDownloadFragment(), "blk_frg").commit()
            }
        }
    }

    override fun onDialogNeutral(requestCode: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startDlInfo = intent.getParcelableExtra("toStart_blDlInfo")
        val dlBlkInfoId = intent.getLongExtra("toRestart_blDlInfoId", -1)

        // Start path: the extra is removed so that later reads of this intent no longer see a
        // download to start.
        startDlInfo?.let { blkDlInfo ->
            intent.removeExtra("toStart_blDlInfo")
            setContentView(R.layout.fl_activity_fl)

            val act = this@BulkDownloadProgressFragmentActivity
            CoroutineScope(Dispatchers.Main).launch {
                // Orientation stays locked during the IO work, so a rotation does not recreate the
                // activity while the row is being inserted.
                ScreenUtils.setOrientationLocked(act, true)
                // Yields the new row id, or -1L when the download has no bbox.
                downloadId = withContext(Dispatchers.IO) {
                    blkDlInfo.bbox?.let { bbox ->
                        val fallbackName = resolvePlaceName(bbox)
                        mapLayer = TiledMapLayerFactory.createLayer(act, blkDlInfo)
                        BulkDownloadStore.getOrCompute(act).insert(
                            act,
                            fallbackName,
                            null,
                            mapLayer!!,
                            bbox,
                            blkDlInfo.fromZoom,
                            blkDlInfo.toZoom,
                            blkDlInfo.scale
                        )
                    } ?: -1L
                }

                ScreenUtils.setOrientationLocked(act, false)

                // On -1 no connector is created, so onConnected never runs and only the toast
                // appears.
                if (downloadId != -1L) {
                    downloader = LongRunningTaskConnector(act, null, act)
                } else {
                    Toast.makeText(act, ResStrings.error_occurred, Toast.LENGTH_LONG).show()
                }
            }
        } ?: run {
            // Restart path, used when a stored download id was passed.
            if (dlBlkInfoId != -1L) {
                val act = this@BulkDownloadProgressFragmentActivity
                CoroutineScope(Dispatchers.Main).launch {
                    val blkDlInfo = withContext(Dispatchers.IO) {
                        // mapLayer and downloadId are set only when the row exists; a missing row
                        // leaves blkDlInfo null and shows the error toast.
                        BulkDownloadStore.getOrCompute(act).getById(dlBlkInfoId)?.also { bd ->
                            mapLayer = TiledMapLayerFactory.createLayer(act, bd)
                            downloadId = bd.id
                        }
                    }

                    blkDlInfo?.let {
                        restartDlInfo = blkDlInfo
                        downloader = LongRunningTaskConnector(act, null, act)
                    } ?: run {
                        Toast.makeText(act, ResStrings.error_occurred, Toast.LENGTH_LONG).show()
                    }
                }
            } else if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, BulkDownloadFragment()).commit()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds from the task connection when the activity is destroyed.
        downloader?.unbind()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The connector must report idle for a direct finish; while it is still null, for
            // example during the IO work, isIdle() == true is false and the dialog is shown.
            if (downloader?.isIdle() == true) {
                finish()
                true
            } else {
                val dlg = AlertDialogFragment()
                // The buttons offer continuing in the background or cancelling; onDialogNegative
                // cancels the task, and onDialogResult only finishes.
                dlg.arguments = bundleOf(
                    "msg" to getString(ResStrings.msg_download_running),
                    "bt.pos.txt" to getString(StringResIds.continue_in_background),
                    "bt.neg.txt" to getString(StringResIds.cancel_download),
                    "action" to 45654
                )
                DialogHelper.showDialogIfAlive(this, dlg)
                true
            }
        } else {
            // Any key other than back gets the default handling.
            super.onKeyDown(keyCode, event)
        }
    }

    companion object

}
