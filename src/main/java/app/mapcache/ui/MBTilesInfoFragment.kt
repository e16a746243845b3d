/*
 * Shows an MBTiles file as a two-page wizard: an info page that opens the file and lists its
 * metadata, then a map preview page that can add the file as a layer. The outer fragment reads the
 * file path from its "fpath" argument into companion state that both pages read. The info page
 * opens the database on a background thread and keeps it privately until its applyAndFinish passes
 * validation and publishes it with setMapInfo. The preview page then reads that published database
 * to build a tile layer and centre the map, and on finish registers the layer in LayerDatabase.
 */
package app.mapcache.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.bulkdownload.LayerDatabase
import app.geo.Logger
import app.geo.UnitFormatter
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.VectorTileLayer
import common.CommonStrings
import geo2.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mbtiles.MbTilesDatabase
import res.StringRes
import java.io.File

class MBTilesInfoFragment : WizardFragment<MBTilesInfoFragment.PagerAdapter2>() {

    override fun getWizardConfig(): LayerDatabase.LayerInfo? {
        return null
    }

    override fun createAdapter(fragment: Fragment): PagerAdapter2 {
        return PagerAdapter2(fragment)
    }

    /**
     * The path comes from the "fpath" argument; when the argument is absent, file keeps whatever
     * value the companion already held.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("fpath")?.let {
            file = File(it)
        }
    }

    /**
     * Companion fields live at class level, so they outlive individual fragment instances and are
     * reachable from both nested page classes without a reference to the outer fragment.
     */
    companion object {
        // Shared between the info page and the preview page
        private var file: File? = null
        /**
         * Written only through setMapInfo, which the info page calls after its format check
         * passes; the preview page reads it in fillFields and applyAndFinish.
         */
        private var mapInfo: MbTilesDatabase? = null

        fun getFile(): File? {
            return file
        }

        fun getMapInfo(): MbTilesDatabase? {
            return mapInfo
        }

        fun setMapInfo(value: MbTilesDatabase?) {
            mapInfo = value
        }
    }

    /**
     * Position 1 yields the preview page; every other position, including 0, yields the info page.
     */
    class PagerAdapter2(fragment: Fragment) : WizardPagerAdapter(fragment) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            val page = when (position) {
                1 -> PreviewPageFragment()
                else -> InfoPageFragment()
            }
            // Each page is registered under its position before being returned to the pager.
            registerPage(position, page)
            return page
        }
    }

    class InfoPageFragment : BaseSettingsFragment() {

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView

        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView
        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView

        private lateinit var errorContainer: View
        private lateinit var tvError: TextView

        /**
         * This page's own opened database, which shadows the companion's mapInfo inside this
         * class; the preview page sees it only after applyAndFinish copies it out with setMapInfo.
         */
        private var mapInfo: MbTilesDatabase? = null

        /**
         * Once set, applyAndFinish skips all validation and immediately reports ApplyResult(true,
         * reload = true).
         */
        private var errorShown = false

        private var fillJob: Job? = null

        private lateinit var coordStringProvider: CoordProvider

        private fun showError(message: String) {
            tvError.text = message
            errorContainer.visibility = View.VISIBLE
            errorShown = true

        }

        private fun showException(e: Throwable) {
            // Falls back from the localized message to the raw message, then to the generic error
            // string when both are null.
            showError(e.localizedMessage ?: e.message ?: getString(CommonStrings.error_generic))
        }


        /**
         * Requires a file, a successfully opened database and a format other than "pbf", compared
         * case-insensitively, so "PBF" is rejected too; any failure shows an error and reports
         * ApplyResult(false).
         */
        override fun applyAndFinish(cb: (ApplyResult) -> Unit) {
            if (errorShown) {
                cb(ApplyResult(true, reload = true))
                return
            }
            var result: ApplyResult
            file?.let {
                val mapInfo = mapInfo
                if (mapInfo != null) {
                    val format = mapInfo.getFormat()
                    // "pbf" tiles are vector tiles
                    if (format != null && format.equals(
                            "pbf",
                            true
                        )
                    ) {
                        result = ApplyResult(false)
                        showError("Currently VectorTiles are not supported")
                    } else {
                        // Publishing here is what makes the database visible to the preview page's
                        // fillFields.
                        setMapInfo(mapInfo)

                        result = ApplyResult(true)
                    }
                } else {
                    result = ApplyResult(false)
                    showError(getString(CommonStrings.error_generic))
                }
            } ?: run {
                result = ApplyResult(false)
                showError(getString(CommonStrings.error_generic))
            }

            cb(result)
        }

        /**
         * Opens the database off the main thread and then writes to the views, so it must run only
         * after onCreateView has bound them.
         */
        override fun fillFields() {
            val f = file ?: return

            // Cancelling the previous job keeps an earlier, slower open from overwriting the
            // fields after a newer call.
            fillJob?.cancel()
            fillJob = CoroutineScope(Dispatchers.Main).launch {
                var localE: Throwable? = null

                val mapInfo = withContext(Dispatchers.IO) {
                    // Any exception from opening the file is logged and kept in localE, and the
                    // result becomes null instead of propagating.
                    try {
                        MbTilesDatabase(f)
                    } catch (e: Exception) {
                        Logger.logException(e)
                        localE = e
                        null
                    }
                }
                // Stored before the views are filled, so applyAndFinish sees the same database
                // that the fields show.
                this@InfoPageFragment.mapInfo = mapInfo

                withContext(Dispatchers.Main) {
                    val ctx = requireContext()

                    tvFilePath.text = f.absolutePath
                    tvFileSize.text = UnitFormatter.formatByteSize(ctx, f.length())

                    val mapInfo = this@InfoPageFragment.mapInfo
                    if (mapInfo != null) {

                        tvMetaName.text = mapInfo.getName()
                        tvMetaType.text = mapInfo.getType()
                        tvMetaDesc.text = mapInfo.getDescription()
                        tvMetaVersion.text = mapInfo.getVersion()
                        tvMetaFormat.text = mapInfo.getFormat()
                        // Shown as a range, e.g. min 0 and max 14 give "0 - 14".
                        tvMetaZoom.text = "${mapInfo.getMinZoom()} - ${mapInfo.getMaxZoom()}"
                        // Tiles are square, so one value fills both sides, e.g. 256 gives "256 x
                        // 256".
                        tvTileSize.text = "${mapInfo.getTileSize()} x ${mapInfo.getTileSize()}"
                        tvMetaBounds.text = mapInfo.getBoundsText()

                        // Falls back to the bounds metadata when no bbox is available.
                        val bbox = mapInfo.getBbox() ?: mapInfo.getBounds()
                        tvMetaBBox.text = coordStringProvider.formatPoint(
                            bbox, " "
                        )

                    } else {
                        // The error panel appears only when an exception was captured; a null
                        // database without one leaves only the path and size shown.
                        localE?.let {
                            showException(it)
                        }
                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Created in onCreate so it already exists when onCreateView calls fillFields.
            coordStringProvider = CoordFormatFactory.fromPreferences(requireContext())
        }

        /**
         * Cancelling stops a pending fill from writing to views that belong to a destroyed
         * hierarchy.
         */
        override fun onDestroyView() {
            fillJob?.cancel()
            fillJob = null
            super.onDestroyView()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(LayoutIds.mbtiles_info_fragment_layout, container, false)

            tvFilePath = view.findViewById(ResourceIds.tvFilePath)
            tvFileSize = view.findViewById(ResourceIds.tvFileSize)
            tvMetaName = view.findViewById(ResourceIds.tvMetaName)
            tvMetaType = view.findViewById(ResourceIds.tvMetaType)
            tvMetaDesc = view.findViewById(ResourceIds.tvMetaDesc)
            tvMetaVersion = view.findViewById(ResourceIds.tvMetaVersion)
            tvMetaFormat = view.findViewById(ResourceIds.tvMetaFormat)
            tvMetaZoom = view.findViewById(ResourceIds.tvMetaZoom)
            tvTileSize = view.findViewById(ResourceIds.tvMetaTileSize)
            tvMetaBounds = view.findViewById(ResourceIds.tvMetaBounds)
            tvMetaBBox = view.findViewById(ResourceIds.tvMetaBBox)
            tvError = view.findViewById(ResourceIds.tvError)
            errorContainer = view.findViewById(ResourceIds.errorContainer)

            // Called only after every view field is bound, since fillFields writes to all of them.
            fillFields()

            return view
        }
    }

    class PreviewPageFragment : MapPreviewBaseFragment() {

        private var titleRes = StringResIds.preview_title

        override val titleResId: Int get() {
            return titleRes
        }

        /**
         * Uses the companion's published database, not the info page's private copy; the result is
         * ApplyResult(true, reload = true) whenever file and database are present, whether or not
         * addMbTilesLayer returns a layer.
         */
        override fun applyAndFinish(cb: (ApplyResult) -> Unit) {
            var result: ApplyResult
            file?.let {
                mapInfo?.let { mi ->
                    val ctx = requireContext()
                    LayerDatabase.getInstance(ctx).let { db ->

                        val name = mi.getName() ?: ctx.getString(StringRes.untitled)

                        val newLayer = db.addMbTilesLayer(it, name, mi)
                        newLayer?.let {
                            // A pending layer state is built only when a layer is actually
                            // returned.
                            MapActivity.pendingLayerState =
                                TileMapActivity.PendingLayerState.fromLayerInfo(
                                    ctx,
                                    newLayer
                                )
                        }

                        result = ApplyResult(true, reload = true)
                    }
                    cb(result)
                    // Returning here keeps execution from reaching the failure result below.
                    return
                }
            }

            // Reached when either the file or the published database is null.
            result = ApplyResult(false)
            cb(result)
        }

        /**
         * Builds a tile layer from the published database and points the embedded map at it;
         * nothing happens when no database has been published yet.
         */
        override fun fillFields() {
            val f = file ?: return

            MBTilesInfoFragment.getMapInfo()?.let { mapInfo ->
                val ctx = requireContext()
                val tileLayer = MBTilesTCInfo()

                val name = mapInfo.getName() ?: ctx.getString(StringRes.untitled)

                // Extent for centring: bbox, then bounds, then the whole world, so a file with no
                // extent metadata still gets a centre.
                val bbox = mapInfo.getBbox() ?: mapInfo.getBounds() ?: BoundingBox.world

                val layerParams = VectorTileLayer.TileLayerConfig(
                    f.absolutePath,
                    mapInfo.getBounds(),
                    name,
                    null,
                    mapInfo.getMinZoom(),
                    mapInfo.getMaxZoom(),
                    mapInfo.getTileSize()
                )

                val errorLog = ErrorLog()
                tileLayer.initialize(ctx, layerParams, errorLog)
                // On any initialization error, the map is left unconfigured.
                if (errorLog.hasErrors()) {
                    return@let
                }

                // The preview opens at the extent's centre and at the file's minimum zoom.
                val center = bbox.center()

                val mapInit = TileMapPreviewFragment.MapInitConfig(
                    tileLayer,
                    center.latitude,
                    center.longitude,
                    mapInfo.getMinZoom()
                )
                // This page receives the preview map's callbacks.
                mapInit.callback = this
                mapFrag.applyInitConfig(ctx, mapInit)
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(
                LayoutIds.mbtiles_preview_fragment_layout,
                container,
                false
            )

            // The preview map is a child fragment defined in the inflated layout and looked up by
            // its id.
            mapFrag = childFragmentManager.findFragmentById(ResourceIds.theme_editor) as TileMapPreviewFragment
            mapFrag.setMapToggleVisible(false)

            return view
        }
    }

}
