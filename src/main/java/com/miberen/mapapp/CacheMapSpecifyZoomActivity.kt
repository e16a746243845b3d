/*
 * Builds its layout in code: a label, a zoom-range text, a seek bar and a start button. The seek
 * bar's progress is the number of levels added to the start zoom, so the end zoom always lies
 * between fromZoom and the layer's maximum. Each change of the bar recounts the tiles of the box
 * for that range. The start button packs layer, box, zoom range, tile size and scale into a bulk
 * download record, hands it to the progress screen and closes this one.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import app.geo.TileEnumerator
import geo2.BoundingBox
import kotlin.math.min

/**
 * The zoom step of a bulk download: the box chosen on the map ("bboxString") of layer "tcId" is fetched from the
 * map's zoom level ("zoomStart") up to the level chosen here; the tile count is shown, and the download starts
 * in [BulkDownloadProgressFragmentActivity].
 */
class CacheMapSpecifyZoomActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {

    private lateinit var layer: TiledMapLayer
    private lateinit var bbox: BoundingBox
    private var fromZoom = 0
    /**
     * The display scale from "baseScale", 1 by default; it is only carried into the download
     * record.
     */
    private var scale = 1f

    private lateinit var tvZoom: TextView
    private lateinit var tvCount: TextView
    private lateinit var seekBar: SeekBar

    /**
     * Derived rather than stored: for example, fromZoom 12 with progress 3 gives 15.
     */
    private val toZoom: Int
        get() = fromZoom + seekBar.progress

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "tcId" is passed on as -1; if no layer comes back, or there is no box, the
        // screen closes.
        val l = LayerDatabase.getInstance(this).loadLayer(this, intent.getLongExtra("tcId", -1L))
        val box = intent.getStringExtra("bboxString")
        if (l == null || box == null) {
            finish()
            return
        }
        layer = l
        bbox = BoundingBox.parse(box)
        // A start zoom outside the layer's range is clamped into it, so 3 on a layer of 5..18
        // becomes 5; without the extra, the layer's minimum is used.
        fromZoom = intent.getIntExtra("zoomStart", l.minZoomLevel).coerceIn(l.minZoomLevel, l.maxZoomLevel)
        scale = intent.getFloatExtra("baseScale", 1f)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply { text = l.getLocalizedLabel(this@CacheMapSpecifyZoomActivity) })
        tvZoom = TextView(this)
        root.addView(tvZoom)
        seekBar = SeekBar(this).apply {
            // The bar runs from 0 to maxZoom minus fromZoom, so the end zoom can't pass the
            // layer's maximum; fromZoom 12 on a layer up to 18 gives max 6.
            max = l.maxZoomLevel - fromZoom
            // Starts two levels deeper when the range allows it, otherwise at the top: a max of 1
            // gives progress 1.
            progress = min(2, max)
            setOnSeekBarChangeListener(this@CacheMapSpecifyZoomActivity)
        }
        root.addView(seekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        tvCount = TextView(this)
        root.addView(tvCount)
        root.addView(Button(this).apply {
            id = R.id.bt_start_download
            setText(R.string.dlg_bulkdownload_positive)
            setOnClickListener { startDownload() }
        })
        setContentView(root)
        // The listener was attached after the initial progress was set, so no callback fired; the
        // first count is made here.
        updateInfo()
    }

    private fun updateInfo() {
        tvZoom.text = "$fromZoom - $toZoom"
        // Recounted on every bar movement, on the main thread, for the layer's tile size.
        val count = TileEnumerator().countTiles(bbox, fromZoom, toZoom, layer.tileSize)
        tvCount.text = getString(R.string.tile_count_x, count.toString())
    }

    private fun startDownload() {
        val bd = BulkDownloadStore.BulkDownload().apply {
            tcId = layer.layerId
            tcClassName = layer.javaClass.name
            bbox = this@CacheMapSpecifyZoomActivity.bbox
            fromZoom = this@CacheMapSpecifyZoomActivity.fromZoom
            toZoom = this@CacheMapSpecifyZoomActivity.toZoom
            tileSize = layer.tileSize
            scale = this@CacheMapSpecifyZoomActivity.scale
        }
        startActivity(Intent(this, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", bd))
        // finish drops this step from the back stack, so going back from the progress screen does
        // not return here.
        finish()
    }

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        updateInfo()
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}

    override fun onStopTrackingTouch(sb: SeekBar) {}
}
