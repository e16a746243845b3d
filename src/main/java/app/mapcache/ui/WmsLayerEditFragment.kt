/*
 * Edits a WMS layer chosen earlier and held in the activity-scoped CapsViewModel. fillFields
 * prefills both name fields from the capabilities' service title, and onCreateView sets up two
 * zoom editors that bound each other plus an overlay switch. applyAndFinish copies the edited
 * values onto the view model's tile cache info and WMS layer, inserts them through LayerDatabase
 * and hands the insert result back to the view model.
 */
package app.mapcache.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ui.NumberEditView
import com.google.android.material.textfield.TextInputEditText
import app.geo.capitalizeSegments

class WmsLayerEditFragment : BaseSettingsFragment() {

    private lateinit var layerNameEdit: TextInputEditText
    private lateinit var cacheNameEdit: TextInputEditText
    private lateinit var zoomMinEdit: NumberEditView
    private lateinit var zoomMaxEdit: NumberEditView
    private lateinit var overlaySwitch: SwitchCompat

    private val viewModel by activityViewModels<CapsViewModel>()

    /**
     * These are the initial limits for both zoom editors and are read only when the view is
     * created.
     */
    private var minZoom = 0
    private var maxZoom = 20

    /**
     * This is never reassigned, so the page title is always the add-layer string.
     */
    private var titleRes = StringRes.title_add_layer

    override val titleResId: Int
        get() = titleRes

    private fun validateLayerName(layerName: String): Boolean {
        val valid = !layerName.isBlank()
        layerNameEdit.error = if (valid) null else getString(StringRes.err_name_empty)
        return valid
    }

    private fun validateCacheName(localCacheName: String): Boolean {
        val valid = !localCacheName.isBlank()
        cacheNameEdit.error = if (valid) null else getString(StringRes.err_name_empty)
        return valid
    }

    private fun defaultCacheName(): String {
        // Falls back to the default name when the capabilities, service or title is null, or when
        // the title is blank, such as a title of three spaces.
        return viewModel.getCapabilities()?.service?.title?.ifBlank { getString(StringRes.default_layer_name) }
            ?: getString(StringRes.default_layer_name)
    }

    override fun applyAndFinish(cb: (ApplyResult) -> Unit) {
        val caps = viewModel.getCapabilities()
        val version = caps?.version
        val wmsLayer = viewModel.getWmsLayer()
        val tci = viewModel.getTileCacheInfo()

        // A missing capabilities version, layer or cache info fails at once without touching any
        // field errors.
        val result = if (version == null || wmsLayer == null || tci == null) {
            ApplyResult(false)
        } else {
            val layerName: String = layerNameEdit.text.toString()
            val cacheName: String = cacheNameEdit.text.toString()
            // With && the cache name is checked only when the layer name passes, so a blank layer
            // name leaves the cache field's error as it was.
            if (validateLayerName(layerName) && validateCacheName(cacheName)) {
                val ctx = requireContext()
                MapWebApi.reportUsage(ctx, version, "wms")
                val db = LayerDatabase.getInstance(ctx)

                tci.label = layerName
                tci.lcName = cacheName
                // The one switch state sets both the cache's transparency and the layer's overlay
                // flag.
                tci.transparent = overlaySwitch.isChecked
                wmsLayer.minZoomLevel = zoomMinEdit.value
                wmsLayer.maxZoomLevel = zoomMaxEdit.value
                wmsLayer.tiledOverlay = overlaySwitch.isChecked

                viewModel.setAddedLayer(db.insertWmsLayer(ctx, wmsLayer, tci))
                ApplyResult(true, reload = true)
            } else {
                ApplyResult(false)
            }
        }
        cb(result)
    }

    override fun fillFields() {
        val layer = viewModel.getWmsLayer()
        val caps = viewModel.getCapabilities()
        if (layer != null && caps != null) {
            val layerName = defaultCacheName()
            layerNameEdit.setText(layerName)

            // The cache name is derived from the same text just placed in the layer name field.
            val cacheName = layerName.capitalizeSegments(" -")
            cacheNameEdit.setText(cacheName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(LayoutIds.frag_wms_layer_edit, container, false)

        layerNameEdit = root.findViewById(ResourceIds.et_layer_name)
        cacheNameEdit = root.findViewById(ResourceIds.et_local_cache_name)

        zoomMinEdit = root.findViewById<NumberEditView>(ResourceIds.et_zoom_min).apply {
            minVal = minZoom
            maxVal = maxZoom
            value = minZoom
        }

        zoomMaxEdit = root.findViewById<NumberEditView>(ResourceIds.et_zoom_max).apply {
            minVal = minZoom
            maxVal = maxZoom
            value = maxZoom
        }

        // Each editor moves the other's bound: setting min to 5 makes 5 the max editor's lowest
        // value, and setting max to 12 makes 12 the min editor's highest.
        zoomMinEdit.setValueChangedListener {
            zoomMaxEdit.minVal = it
        }

        zoomMaxEdit.setValueChangedListener {
            zoomMinEdit.maxVal = it
        }

        val overlayBtnLbl = root.findViewById<TextView>(ResourceIds.tv_overlay_label)

        overlaySwitch = root.findViewById(ResourceIds.switch_overlay)
        overlaySwitch.setOnCheckedChangeListener { _, isChecked ->
            overlayBtnLbl.setText(if (isChecked) StringRes.label_overlay else StringRes.label_base_map)
        }

        return root
    }
}
