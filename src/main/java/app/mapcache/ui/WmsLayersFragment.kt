/*
 * Lets the user pick layers, a CRS and an image format from WMS capabilities held in the
 * activity-scoped CapsViewModel, and previews the result on a tiled map. onCreateView binds the
 * views and the child map fragment, then fillFields fills both spinners and the layer list and
 * configures one shared ExpiringWmsTileLayer. Each checkbox toggle in WmsLayerAdapter calls
 * refreshLayers, which rebuilds the layer's tile source and refits the map to the selected layers.
 * applyAndFinish hands the same layer to the view model. Most helpers read the adapter and
 * spinners, so they work only after onCreateView and fillFields have run, in that order.
 */
package app.mapcache.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.BoolRes
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.BottomSheetHeaderView
import com.miberen.mapapp.view.IdLabelView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import app.capabilities.ui.CapsInfoDialogFragment
import app.capabilities.ui.WmsCapabilities
import app.capabilities.ui.WmsConfig
import app.capabilities.ui.WmsTileSource
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.HtmlTextUtils
import app.geo.Logger
import app.geo.WmsUrls
import geo2.BoundingBox

import org.json.JSONException
import org.json.JSONObject

class WmsLayersFragment : MapPreviewBaseFragment() {

    private lateinit var tvHeaderLayers: BottomSheetHeaderView
    private lateinit var tvHeaderSelectedLayer: TextView

    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    private lateinit var spinnerMapProjection: Spinner
    private lateinit var spinnerImgFormat: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewNoLayer: View

    private lateinit var wmsLayerAdapter: WmsLayerAdapter
    private var expanded = false

    /**
     * One instance for the fragment's lifetime: fillFields initializes it, refreshLayers
     * reconfigures it in place, and applyAndFinish passes it to the view model.
     */
    private val previewLayer = ExpiringWmsTileLayer()

    private val pageHintRes: Int = StringRes.wmsLayers

    override val isEditable: Boolean get() = expanded
    override val hintResId: Int get() = pageHintRes

    /**
     * An empty list yields the world box. Otherwise the layer at index 0 seeds the box through
     * setFrom and each later layer is merged in with union. Layers without an extent are skipped.
     */
    private fun unionBounds(layers: List<WmsCapabilities.Capability.Layer>): BoundingBox {
        if (layers.isEmpty()) return BoundingBox.world
        val union = BoundingBox()
        layers.forEachIndexed { index, layer ->
            val b = layer.extent ?: return@forEachIndexed
            if (index == 0) union.setFrom(b) else union.union(b)
        }
        return union
    }

    /**
     * Needs a String selected in the projection spinner, so call it only after fillFields has set
     * the adapter. The text is turned into a numeric code by WmsUrls.parseCrsCode.
     */
    private fun getSelectedCrs(): Int {
        val projName = spinnerMapProjection.selectedItem as String
        return WmsUrls.parseCrsCode(projName)
    }

    private fun getSelectedFormat(): String = spinnerImgFormat.selectedItem as String

    private val viewModel: CapsViewModel by activityViewModels()

    /**
     * Falls back to "1.3.0" only when no capabilities are loaded. Otherwise the value comes from
     * the capabilities' version as it stands.
     */
    private fun getWmsVersion(): String = viewModel.getCapabilities()?.version ?: "1.3.0"

    /**
     * Uses the root layer's extent, not the union of the selected layers. Any missing link in the
     * chain gives the world box.
     */
    private fun getLayerBounds(): BoundingBox {
        return viewModel.getCapabilities()?.capabilities?.rootLayer?.extent ?: BoundingBox.world
    }

    /**
     * Returns null whenever getLayerInfo does. The file extension is derived from the currently
     * selected image format.
     */
    private fun createInitConfig(): CustomWMSTiledMapLayer.WmsInitConfig? {
        val wmsLayerInfo = getLayerInfo() ?: return null
        val name = "test_wms"
        val setupId = name
        val ext = WmsUrls.imageExtension(getSelectedFormat())
        return CustomWMSTiledMapLayer.WmsInitConfig(wmsLayerInfo, name, setupId, ext, 0, 20)
    }

    /**
     * Returns null when no capabilities are loaded, when there is no GetMap URL, or when the root
     * layer has no bounding box. Root bounds come from boundingBox, while layerBounds come from
     * the extent, through getLayerBounds.
     */
    private fun getLayerInfo(): CustomWMSTiledMapLayer.WmsLayerInfo? {
        val capsResp = viewModel.getCapabilities() ?: return null
        val version = getWmsVersion()
        val crsCode = getSelectedCrs()
        val mapUrl = viewModel.getMapUrl() ?: return null
        val layerNames = getLayerNames()
        val layerBounds = getLayerBounds()
        val rootLayerBounds = capsResp.capabilities?.rootLayer?.boundingBox ?: return null
        val styles = ""
        val imgFormat = getSelectedFormat()
        return CustomWMSTiledMapLayer.WmsLayerInfo(
            version, crsCode, capsResp.version, mapUrl,
            layerNames, styles, imgFormat,
            rootLayerBounds, layerBounds
        )
    }

    /**
     * Returns the adapter's own live list, not a copy. Its order follows the order in which layers
     * were checked, so reading it before fillFields has created the adapter throws.
     */
    private fun getSelectedLayers(): List<WmsCapabilities.Capability.Layer> =
        wmsLayerAdapter.getSelected()

    /**
     * Copies the live selection before handing it to WmsUrls.joinLayerNames.
     */
    private fun getLayerNames(): String =
        WmsUrls.joinLayerNames(getSelectedLayers().toMutableList())

    /**
     * Returns null only when the view model has no GetMap URL. All other inputs are read from the
     * current spinner and list state.
     */
    private fun createTileSource(): WmsTileSource? {
        val mapUrl = viewModel.getMapUrl() ?: return null
        val version = getWmsVersion()
        val srs = getSelectedCrs()
        val layerNames = getLayerNames()
        val imgFormat = getSelectedFormat()
        return WmsTileSource(WmsConfig.create(version, mapUrl, srs, layerNames, imgFormat, ""))
    }

    /**
     * Driven by the adapter's selection callback. It ignores the list passed to that callback and
     * rereads the adapter's selection. With nothing selected, the preview layer is left as it was
     * and the placeholder view is shown instead.
     */
    private fun refreshLayers() {
        val layers = getSelectedLayers()
        Logger.logMessage("updateMapLayer: ${getLayerNames()}")
        if (layers.isNotEmpty()) {
            val mapView = mapFrag.getMapView(0)
            // Drawing stays off while the layer, bounds and center are swapped, and comes back
            // on only after all three are set.
            mapView.setDoDraw(false)
            // The view is resumed, so the tile cache can be cleared and the map moved, and is
            // paused and released again further down.
            mapView.resume()
            mapView.clearTileCache()

            previewLayer.apply {
                // Stamps the current time as the layer's expiry time before the tile source is
                // swapped.
                setExpiryTime(System.currentTimeMillis())
                wmsClient = createTileSource()
                Logger.logMessage("wmsUrlBuilder: ${wmsClient?.config?.layers}")
                val bbox = unionBounds(layers)
                // Takes the zoom level the map view reports as fitting the union box of the
                // selected layers.
                val zoomlevel = mapView.getZoomLevelForBox(bbox)
                val center = bbox.center()
                setBoundingBox(bbox)
                Logger.logMessage("layerBBox: $bbox")
                mapView.setMapCenter(center)
                mapView.applyZoomLevel(zoomlevel)
            }
            mapView.setDoDraw(true)

            // Undoes the resume above once the new center and zoom are applied.
            mapView.pause()
            mapView.release()

            if (viewNoLayer.isVisible) {
                viewNoLayer.isVisible = false
            }
        } else {
            viewNoLayer.isVisible = true
        }
        // Runs on both paths, so the header also updates when the selection becomes empty.
        tvHeaderSelectedLayer.text = getLayerNames()
    }

    /**
     * Does nothing until capabilities with a capabilities section are loaded. The steps must keep
     * this order: the adapter has to exist before getLayerNames and createInitConfig read its
     * selection.
     */
    override fun fillFields() {
        val caps = viewModel.getCapabilities() ?: return
        val capabilities = caps.capabilities ?: return
        val sortedLayers = capabilities.queryableLayers
        val ctx = requireContext()

        // fill projection spinner
        val crsCodes: MutableList<String> = java.util.ArrayList()
        val supportedCrs = capabilities.supportedCrs
        if (supportedCrs != null && supportedCrs.isNotEmpty()) {
            for (crs in supportedCrs) {
                crsCodes.add(crs)
            }
        }
        spinnerMapProjection.adapter = ArrayAdapter(ctx, LayoutIds.spinnerItem, crsCodes)
        // A listener is attached only when there is more than one choice. Its callbacks are empty,
        // so the selection is read on demand by getSelectedCrs.
        if (crsCodes.size > 1) {
            spinnerMapProjection.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        }

        // fill image format spinner
        val formats = capabilities.supportedFormats
        spinnerImgFormat.adapter = ArrayAdapter(ctx, LayoutIds.spinnerItem, formats)
        if (formats.size > 1) {
            spinnerImgFormat.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        }

        // fill layer list
        val layersList = ArrayList<WMSLayerListItem>()
        // Keeps only layers with a non-null, valid extent, and checks only the first kept one. For
        // example, with A (no extent), B (valid) and C (valid), the list is B checked and C
        // unchecked, so the initial selection is just B.
        sortedLayers.forEach { layer ->
            val valid = layer.extent?.isValid == true
            if (!valid) return@forEach
            layersList.add(WMSLayerListItem(layer, layersList.isEmpty()))
        }
        // The count is taken from every queryable layer, including those filtered out above.
        tvHeaderLayers.headerText = resources.getQuantityString(
            PluralResources.layersCount, sortedLayers.size,
            sortedLayers.size
        )
        val inflater = LayoutInflater.from(ctx)
        wmsLayerAdapter = WmsLayerAdapter(
            childFragmentManager,
            inflater,
            layersList,
            viewModel,
            object : WmsLayerAdapter.SelectionListener {
                override fun onSelectionChanged(selectedLayers: List<WmsCapabilities.Capability.Layer>) {
                    refreshLayers()
                }
            })
        recyclerView.adapter = wmsLayerAdapter
        // Two grid columns on tablets, one otherwise.
        val gridColCount = if (recyclerView.resources.getBoolean(BoolRes.isTablet)) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(ctx, gridColCount)
        tvHeaderSelectedLayer.text = getLayerNames()

        // With no init config, which needs loaded capabilities, a map URL and root bounds, the
        // preview layer is not initialized and the map is left unconfigured.
        createInitConfig()?.let {
            val el = ErrorLog()
            previewLayer.initialize(ctx, it, el)
            // The layer info is stored in the view model before errors are checked, so it is
            // stored even when initialization logged errors.
            viewModel.setWmsExtra(it.wmsLayerInfo)

            // On errors, a dialog shows the log's title and messages and the map is not
            // configured.
            if (el.hasErrors()) {
                val f = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", el.title)
                args.putString("msg", el.formatMessages())
                f.arguments = args
                DialogHelper.showDialog(childFragmentManager, f)
            } else {
                // The first view fits the root layer's extent, falling back to the world, not the
                // selected layers. Zoom is capped by the preview layer's maxZoom.
                val bbox = getLayerBounds()
                val center = bbox.center()
                val mapWidth = mapFrag.viewWidth
                val mapHeight = mapFrag.viewHeight
                val maxZoom = previewLayer.maxZoom
                val zoomLevel =
                    GeoMath.calc.findZoom(bbox, mapWidth, mapHeight, 1f, minOf(20, maxZoom))
                val mapConfig = TileMapPreviewFragment.MapInitConfig(
                    previewLayer, center.latitude, center.longitude,
                    zoomLevel, false, true,
                    true
                )
                // The fragment itself is registered as the map's callback.
                mapConfig.callback = this
                mapFrag.applyInitConfig(ctx, mapConfig)
            }
        }
    }

    /**
     * The callback is called exactly once and synchronously, with success or failure.
     */
    override fun applyAndFinish(cb: (ApplyResult) -> Unit) {
        // Without a loaded capabilities version the apply fails, and the preview layer is not
        // handed to the view model.
        val result = if (viewModel.getCapabilities()?.version == null) {
            ApplyResult(false)
        } else {
            viewModel.setWmsLayer(previewLayer)
            val layerInfo = viewModel.getWmsLayerInfo()
            // If the view model has no layer info, the names are not written, but the result is
            // still a success.
            layerInfo?.layerNames = getLayerNames()
            ApplyResult(true)
        }
        cb(result)
    }

    /**
     * Binds every lateinit view and mapFrag, and must run before fillFields or any helper that
     * reads them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.wmsLayers, container, false)

        tvHeaderLayers = v.findViewById(ResourceIds.headerLayers)
        tvHeaderSelectedLayer = v.findViewById(ResourceIds.headerSelectedLayer)

        bottomSheet = v.findViewById(ResourceIds.bottomSheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // The peek height is set only on tablets. On phones it keeps the behavior's layout value.
        if (resources.getBoolean(BoolRes.isTablet)) {
            bottomSheetBehavior.peekHeight =
                resources.getDimensionPixelSize(DimenResIds.bottomSheetPeekHeight)
        }

        spinnerMapProjection = v.findViewById(ResourceIds.selectEpsg)
        spinnerImgFormat = v.findViewById(ResourceIds.imageFormat)
        recyclerView = v.findViewById(ResourceIds.wmsLayersList)
        viewNoLayer = v.findViewById(ResourceIds.viewNoLayer)

        // The layout must hold a TileMapPreviewFragment under this id, or the cast throws.
        mapFrag =
            childFragmentManager.findFragmentById(ResourceIds.map_fragment) as TileMapPreviewFragment
        mapFrag.setMapToggleVisible(false)

        return v
    }

    @Throws(JSONException::class)
    fun getSettingsJson(): JSONObject {
        val ctx = requireContext()
        return JSONObject().apply {
            val mapViewOf = mapFrag.getMapView(0)
            val mapCenter = mapViewOf.resolveMapCenter(geo2.GeoPoint())
            put(
                "Map Center",
                CoordFormatFactory.fromPreferences(ctx).formatObject(mapCenter, " ")
            )
            put("GetMapUrl", viewModel.getMapUrl())
            put("Layers", getLayerNames())
            put("ImageFormat", getSelectedFormat())
            put("CRS", getSelectedCrs())
            put("WMS version", getWmsVersion())
        }
    }

    /**
     * Holds the layer items and keeps selectedLayers in step with their isChecked flags. Every
     * toggle updates both and then notifies the listener.
     */
    private class WmsLayerAdapter(
        private val fm: FragmentManager,
        private val inflater: LayoutInflater,
        private val wmsLayerListItems: MutableList<WMSLayerListItem>,
        private val viewModel: CapsViewModel,
        private val listener: SelectionListener?
    ) : RecyclerView.Adapter<WmsLayerAdapter.LayerViewHolder>() {

        interface SelectionListener {
            fun onSelectionChanged(selectedLayers: List<WmsCapabilities.Capability.Layer>)
        }

        /**
         * Seeded from the items checked at construction, in list order. Later checks are appended
         * at the end, so the order reflects click order.
         */
        private val selectedLayers = ArrayList<WmsCapabilities.Capability.Layer>().also { list ->
            wmsLayerListItems.forEach { item ->
                if (item.isChecked) list.add(item.wmsLayer)
            }
        }

        fun getSelected(): ArrayList<WmsCapabilities.Capability.Layer> = selectedLayers

        private fun notifySelectionChanged() {
            // Sends the checked layers in list order, built fresh from the items, which can differ
            // from the click order held in selectedLayers.
            listener?.onSelectionChanged(wmsLayerListItems.filter { it.isChecked }.map { it.wmsLayer })
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): LayerViewHolder {
            val view = inflater.inflate(LayoutIds.wmsLayerItem, parent, false)
            return LayerViewHolder(view)
        }

        override fun getItemCount(): Int = wmsLayerListItems.size

        /**
         * Looks up its views once per inflated row. container is shown only for checked rows.
         */
        class LayerViewHolder(itemView:android.view.View) : RecyclerView.ViewHolder(itemView) {
            private val switcher: ViewSwitcher = itemView.findViewById(ResourceIds.viewSwitcherSelectCheckbox)
            private val idLabel: IdLabelView = itemView.findViewById(ResourceIds.identLabel)
            val container: android.view.View = itemView.findViewById(ResourceIds.container)
            val titleView: TextView = itemView.findViewById(ResourceIds.title_view)
            val idView: TextView = itemView.findViewById(ResourceIds.id_view)
            val legendView: TextView = itemView.findViewById(ResourceIds.legend_view)
            val infoButton: ImageButton = itemView.findViewById(ResourceIds.infoButton)
        }

        override fun onBindViewHolder(
            holder: LayerViewHolder,
            position: Int
        ) {
            val wmsLayerListItem = wmsLayerListItems[position]
            // Toggles the item, mirrors the new state on the row, then adds or removes the layer
            // in selectedLayers before notifying. Removal drops the first layer that equals this
            // one.
            holder.itemView.setOnClickListener {
                wmsLayerListItem.isChecked = !wmsLayerListItem.isChecked
                val newState = wmsLayerListItem.isChecked
                holder.container.isVisible = newState
                (holder.itemView as CheckableLinearLayout).isChecked = newState
                val layer = wmsLayerListItem.wmsLayer
                if (newState) selectedLayers.add(layer) else selectedLayers.remove(layer)
                notifySelectionChanged()
            }
            // Rebinding restores the row from the item's stored state, so recycled views show the
            // correct check.
            holder.container.isVisible = wmsLayerListItem.isChecked
            (holder.itemView as CheckableLinearLayout).isChecked = wmsLayerListItem.isChecked
            holder.titleView.text = wmsLayerListItem.wmsLayer.title
            holder.idView.text = wmsLayerListItem.wmsLayer.name
            val abstractText = wmsLayerListItem.wmsLayer.abstractText
            // Shows the abstract, or hides the view when it has no text.
            HtmlTextUtils.setTextOrHide(holder.legendView, abstractText)
            // Opens the capabilities info dialog for this layer's name, with the service group
            // hidden.
            holder.infoButton.setOnClickListener {
                CapsInfoDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("capsUrl", viewModel.getCapsUrl())
                        putString("layerId", wmsLayerListItem.wmsLayer.name)
                        putBoolean("hideServiceGroup", true)
                    }
                }.also { fr ->
                    DialogHelper.showDialog(fm, fr)
                }
            }
        }
    }

    /**
     * isChecked is mutable and shared with the adapter, which flips it on each click.
     */
    private class WMSLayerListItem(val wmsLayer: WmsCapabilities.Capability.Layer, var isChecked: Boolean) {

        /**
         * Equality includes the mutable isChecked flag, so an item stops equaling its former self
         * once toggled.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WMSLayerListItem) return false
            return wmsLayer == other.wmsLayer && isChecked == other.isChecked
        }

        /**
         * Combines the layer's hash with the flag. A layer hash h gives 31·h + 1 when checked and
         * 31·h when not, so the hash changes with each toggle.
         */
        override fun hashCode(): Int {
            var result = wmsLayer.hashCode()
            result = 31 * result + if (isChecked) 1 else 0
            return result
        }

        override fun toString(): String {
            return "WMSLayerListItem(wmsLayer=$wmsLayer, isChecked=$isChecked)"
        }
    }
}
