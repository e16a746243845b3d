/*
 * Shows details of one stored bulk download. onCreate loads the record named by the "blk_id"
 * argument into cacheInfo, onCreateView fills text views and a tile-map preview from it, and two
 * menu items start other activities with the record's id. When no record is loaded, cacheInfo
 * stays null: the views stay unfilled, menu selections fall through to the base handler, and the
 * restart item is hidden by onPrepareOptionsMenu.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.bulkdownload.BulkDownloadStore
import app.geo.DateFormatter
import app.geo.UnitFormatter
import geo2.GeoPoint
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

class CacheInfoFragment : Fragment() {

    private val percentFormat = NumberFormat.getPercentInstance()
    private val coordFormat = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))

    private var cacheInfo: BulkDownloadStore.BulkDownload? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true)

        // A null arguments bundle yields the -1 sentinel and skips the lookup, leaving cacheInfo
        // null.
        val id = arguments?.getLong("blk_id") ?: -1L
        if (id != -1L) {
            val ctx = requireContext()
            cacheInfo = BulkDownloadStore.getOrCompute(ctx).getById(id)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Item ids 1 and 2 are matched again in onOptionsItemSelected, and id 2 in
        // onPrepareOptionsMenu, so all three places must agree.
        menu.add(0, 1, 0, StringRes.showCoverage).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        menu.add(0, 2, 0, StringRes.restartDownload).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.cacheInfo, container, false)

        cacheInfo?.let { cacheInfo ->
            val ctx = requireContext()

            activity?.setTitle(cacheInfo.tcName)

            view.findViewById<TextView>(ResourceIds.resId2131297444).text = cacheInfo.tcName
            view.findViewById<TextView>(ResourceIds.resId2131297390).text = DateFormatter.formatDateTime(cacheInfo.timestamp)
            view.findViewById<TextView>(ResourceIds.resId2131297474).text = cacheInfo.name
            val tvSource = view.findViewById<TextView>(ResourceIds.resId2131297452)
            view.findViewById<TextView>(ResourceIds.resId2131297549).text = "${cacheInfo.fromZoom} - ${cacheInfo.toZoom}"

            val tmpPoint = GeoPoint()

            val strbBl = StringBuilder()
            cacheInfo.bbox?.fillNorthWest(tmpPoint)
            // Each corner shows at most three decimals with a dot separator whatever the device
            // locale, e.g. a latitude of 47.12345 prints as "47.123"; the first line is the
            // north-west corner, the second the south-east.
            strbBl.append("N ").append(coordFormat.format(tmpPoint.latitude)).append(", ").append("W ").append(coordFormat.format(tmpPoint.longitude))
            cacheInfo.bbox?.fillSouthEast(tmpPoint)
            strbBl.append("\nS ").append(coordFormat.format(tmpPoint.latitude)).append(", ").append("E ").append(coordFormat.format(tmpPoint.longitude))
            view.findViewById<TextView>(ResourceIds.resId2131297367).text = strbBl.toString()

            // Downloaded and already existing files both count as done, e.g. 30 + 10 of 80 shows
            // "40 / 80 (50%)"; the division is done in Double, so a total of 0 does not throw.
            val ratio = (cacheInfo.filesDl + cacheInfo.filesExisting).toDouble() / cacheInfo.filesOverall.toDouble()
            val ratioStr = percentFormat.format(ratio)
            view.findViewById<TextView>(ResourceIds.resId2131297420).text = "${cacheInfo.filesDl + cacheInfo.filesExisting} / ${cacheInfo.filesOverall} ($ratioStr)"
            view.findViewById<TextView>(ResourceIds.resId2131297516).text = UnitFormatter.formatByteSize(ctx, cacheInfo.sizeBytes)

            view.findViewById<TextView>(ResourceIds.resId2131297369).text = cacheInfo.cachePath

            // The preview must exist in the inflated layout under this id as a child fragment; the
            // cast throws if it is missing or of another type.
            val mapPrevFrag = childFragmentManager.findFragmentById(ResourceIds.resId2131296894) as TileMapPreviewFragment
            mapPrevFrag.setMapToggleVisible(false)

            val southWest = GeoPoint()
            // The preview is positioned at the south-west corner of the bbox.
            cacheInfo.bbox?.fillSouthWest(southWest)

            // The layer decides the source label (tile layer versus map layer); when no layer can
            // be built, the source row is hidden and the preview is left unconfigured.
            val layer = TiledMapLayerFactory.createLayer(ctx, cacheInfo)
            if (layer != null) {
                tvSource.text = getString(if (layer.tiledOverlay) StringRes.tileLayer else StringRes.mapLayer)

                // The preview opens at the south-west corner of the bbox at the download's lowest
                // zoom and is then given the bbox to mask.
                val initConfig = TileMapPreviewFragment.MapInitConfig(layer, southWest.latitude, southWest.longitude, cacheInfo.fromZoom, true)
                initConfig.doDraw = true
                initConfig.callback = null // callbacks on: without a config callback the preview's own one runs

                mapPrevFrag.applyInitConfig(ctx, initConfig)
                cacheInfo.bbox?.let { bbox ->
                    mapPrevFrag.showMaskBbox(bbox)
                }
            }
            else {
                tvSource.visibility = View.GONE
            }
        }

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both actions hand the record id to the started activity, but under different extra keys;
        // with no record loaded, the base handler decides.
        cacheInfo?.let { cacheInfo ->
            when (item.itemId) {
                1 -> {
                    val intent = Intent(activity, CacheCoverageFragmentActivity::class.java).apply {
                        putExtra("_id", cacheInfo.id)
                    }
                    startActivity(intent)
                    return true
                }

                2 -> {
                    startActivity(Intent(activity, BulkDownloadProgressFragmentActivity::class.java).apply {
                        putExtra("toRestart_blDlInfoId", cacheInfo.id)
                    })
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Restart is offered only for a loaded record whose isComplete is not true.
        menu.findItem(2).isVisible = !(cacheInfo == null || cacheInfo?.isComplete == true)
    }

    companion object
}
