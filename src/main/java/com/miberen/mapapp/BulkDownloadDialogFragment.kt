/*
 * Shows a dialog that estimates how many tiles and bytes a download along a track or route would
 * need, lets the user pick a layer and a highest zoom, and starts the download. onCreateDialog
 * reads the arguments and preferences, builds the view and starts a background count. Releasing
 * the seek bar calls onStopTrackingTouch, which recounts through updateTileInfo. The fields
 * tileCalc, layer, blockSize and the zoom values are shared between the UI thread and AsyncTask
 * background work. The positive button is looked up and disabled in onStart, and each finished
 * count enables it again; the download goes through downloadLauncher, which is created in onResume
 * and unbound in onPause.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.StatFs
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lrt.LongRunningTaskConnector
import app.bulkdownload.LayerDatabase
import shared.R as SharedR
import app.geo.UnitFormatter
import kotlin.math.min

class BulkDownloadDialogFragment : DialogFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Read from the "type" argument (-1 when missing) and passed unchanged to
     * TrackTileDownloadTask.loadPoints and to the download task.
     */
    private var type: Int = 0
    private var routeId = 0L
    /**
     * The lowest zoom is the layer's minZoomLevel; stopZoom is the highest zoom counted and
     * downloaded, shown as "base - stop".
     */
    private var baseZoom: Int = 0
    private var stopZoom: Int = 0
    private lateinit var sbStop: SeekBar
    private lateinit var tvZoomStop: TextView
    private lateinit var tvInfo: TextView
    /**
     * Built from the track or route points by the background task in onCreateDialog and reused by
     * every recount in updateTileInfo.
     */
    private var tileCalc: TileLineWalker? = null
    /**
     * File system block size of the data folder; updateTileInfo rounds each tile up to whole
     * blocks.
     */
    private var blockSize = 0
    private var tileCount = 0L
    private var layer: TiledMapLayer? = null
    private lateinit var spinner: Spinner
    private var downloadLauncher: LongRunningTaskConnector? = null
    private var scale = 0f
    private var positiveButton: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let { data ->
            type = data.getInt("type", -1)
            routeId = data.getLong("trackOrRouteId")
        }

        val ctx = requireContext().applicationContext
        val dataFolder = AppHelper.getDataRootDir(ctx)
        val statFs = StatFs(dataFolder.absolutePath)
        blockSize = statFs.blockSize

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        val currentLayerId = prefs.getLong("map.layer.id", -1)
        val zoom = prefs.getInt("map.zoom", -1)
        // Map scale preference, 1 when unset; passed to TileLineWalker and the download task.
        scale = prefs.getFloat("map.scale", 1f)

        val dbHelper = LayerDatabase.getInstance(ctx)
        val currLayerInfo = dbHelper.getLayerById(currentLayerId)

        layer = dbHelper.loadLayer(ctx, currentLayerId)
        baseZoom = layer!!.minZoomLevel
        // Capped one below the layer's maxZoom, matching the seek bar max: maxZoom 18 with map
        // zoom 15 gives 15, and map zoom 20 gives 17.
        stopZoom = min(currLayerInfo!!.maxZoom - 1, zoom)

        // Only layers that are not overlays, not hidden and flagged for bulk download are offered.
        val availableLayers =
            dbHelper.readLayers(
                "overlay=? AND hidden!=? AND bulkdownload=?",
                arrayOf("0", "1", "1")
            )

        val activity = requireActivity()

        val builder = AlertDialog.Builder(activity).apply {
            setTitle(R.string.dlg_bulkdownload_title)
            val inflater = activity.layoutInflater
            val layout = inflater.inflate(R.layout.dlg_bulkdownload, null)
            sbStop = layout.findViewById<SeekBar>(R.id.bulkdownload_stop_seekbar).apply {
                setOnSeekBarChangeListener(this@BulkDownloadDialogFragment)
            }
            tvZoomStop = layout.findViewById(R.id.bulkdownload_current_zoom)
            tvInfo = layout.findViewById(R.id.bulkdownload_info)
            spinner = layout.findViewById<Spinner>(R.id.bulkdownload_spinner).apply {
                val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, availableLayers)
                setAdapter(adapter)
                setSelection(adapter.getPosition(currLayerInfo))
            }

            sbStop.apply {
                max = currLayerInfo.maxZoom - 1
                progress = stopZoom
            }
            tvZoomStop.text = "$baseZoom - $stopZoom"

            setView(layout)
            // The layer id comes from the spinner selection; zooms, type, scale and route id are
            // the fragment's fields at the moment of the click.
            setPositiveButton(R.string.dlg_bulkdownload_positive) { _, _ ->
                val layerId = (spinner.selectedItem as LayerDatabase.LayerInfo).id
                val task = TrackTileDownloadTask(this@BulkDownloadDialogFragment.activity!!, type, layerId, baseZoom, stopZoom, scale, routeId)
                downloadLauncher!!.runTaskWithDialog(this@BulkDownloadDialogFragment.activity!!, fragmentManager!!, task, false)
            }
            setNegativeButton(android.R.string.cancel, null)
        }

        // Builds the walker off the UI thread from the loaded points, the layer tile size and the
        // scale; onPostExecute then calls updateTileInfo, which counts again and fills the info
        // text.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                tileCalc = TileLineWalker(
                    TrackTileDownloadTask.loadPoints(this@BulkDownloadDialogFragment.activity!!, type, routeId), layer!!.tileSize, scale
                )
                tileCount = tileCalc!!.countTiles(baseZoom, stopZoom)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                updateTileInfo(baseZoom, stopZoom)

            }
        }.execute()

        return builder.create()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * Only a release of the stop seek bar acts: a value at or below baseZoom snaps back to the
     * previous stopZoom (baseZoom 5 and a drag to 4 restores it); otherwise the value becomes
     * stopZoom and a recount starts.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress
        when (seekBar) {
            sbStop -> {
                if (progress <= baseZoom) {
                    seekBar.progress = stopZoom
                } else {
                    stopZoom = progress
                    tvZoomStop.text = stopZoom.toString()
                    updateTileInfo(baseZoom, stopZoom)
                }
            }
        }
    }

    /**
     * Disables the seek bar and the positive button while counting. Bytes per tile are the average
     * cached size rounded up to whole blocks: blockSize 4096 and an average of 10000 give
     * 10000/4096 = 2, plus 1, so 3 blocks (12288 bytes); 100 tiles then give 1228800 bytes. With
     * no cached tiles each tile counts as one block.
     */
    private fun updateTileInfo(baseZoom: Int, toZoom: Int) {
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                tvInfo.setText(SharedR.string.generic_loading)
                sbStop.isEnabled = false
                positiveButton?.isEnabled = false
            }

            override fun doInBackground(vararg params: Void?): String {
                val tileCount = tileCalc!!.countTiles(layer!!.minZoomLevel, toZoom)
                var tilesStr = tileCount.toString()
                val totalBytes = (tileCount * (1 + avgTileBytes(layer!!) / blockSize)) * blockSize
                tilesStr += " tiles (~${UnitFormatter.formatByteSize(context!!, totalBytes)})"
                return tilesStr
            }

            override fun onPostExecute(result: String) {
                tvInfo.text = result
                sbStop.isEnabled = true
                positiveButton?.isEnabled = true
            }
        }.execute()
    }

    /** The average size of the tiles of [l] already in its cache folder (0 while none is). */
    private fun avgTileBytes(l: TiledMapLayer): Int {
        val dir = AppHelper.getLayerCacheDir(requireContext(), l) ?: return 0
        // Walks the whole cache tree and skips empty files, so sizes 2000 and 4000 give 3000.
        val sizes = dir.walkTopDown().filter { it.isFile && it.length() > 0 }.map { it.length() }.toList()
        return if (sizes.isEmpty()) 0 else (sizes.sum() / sizes.size).toInt()
    }

    /**
     * Looked up only once because the button survives later starts; the cast holds because
     * onCreateDialog returns an AlertDialog.
     */
    override fun onStart() {
        super.onStart()
        if (positiveButton == null) {
            positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE) as Button
            positiveButton?.isEnabled = false
        }
    }

    /**
     * Created on each resume and unbound on each pause; the positive button's handler dereferences
     * it with !!.
     */
    override fun onResume() {
        super.onResume()
        downloadLauncher = LongRunningTaskConnector(activity!!)
    }

    override fun onPause() {
        super.onPause()
        downloadLauncher?.unbind()
    }

    companion object
}
