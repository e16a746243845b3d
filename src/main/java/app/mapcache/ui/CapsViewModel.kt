/*
 * As a ViewModel, it outlives the individual wizard pages, so the pages keep the URL, the fetched
 * capabilities and the chosen layer settings here instead of handing them along. Nothing is
 * fetched or validated here; callers set every value, and each one starts as null.
 */
package app.mapcache.ui

import androidx.lifecycle.ViewModel
import app.bulkdownload.LayerDatabase
import app.capabilities.ui.WmsCapabilities
import com.miberen.mapapp.CustomWMSTiledMapLayer

/** The state the pages of the WMS wizard share: the capabilities URL and what the service answered. */
class CapsViewModel : ViewModel() {

    /** The GetCapabilities URL the user entered. */
    var url: String? = null

    /** The capabilities read from [url], null until a fetch succeeded. */
    var capsInfo: WmsCapabilities? = null

    /** Whether the service's root layer offers a coordinate system the app can project. */
    fun isProjectionSupported(): Boolean {
        // Returns true only when capabilities are present and name a supported CRS, so it is false
        // before a successful fetch.
        return capsInfo?.capabilities?.supportedCrs != null
    }

    // members the layer pages call (helper "wizards")

    /** The preview layer of the chosen layers, handed on by the layer page for the edit page to store. */
    private var wmsLayer: CustomWMSTiledMapLayer? = null

    /** The WMS settings (layers, CRS, format) of [wmsLayer], stored with the new layer. */
    private var wmsExtra: CustomWMSTiledMapLayer.WmsLayerInfo? = null

    /** The layer the last page stored in the layer database. */
    private var addedLayer: LayerDatabase.LayerInfo? = null

    /** The GetCapabilities URL the user entered. */
    fun getCapsUrl(): String? = url

    /** The capabilities read from the entered URL, null until a fetch succeeded. */
    fun getCapabilities(): WmsCapabilities? = capsInfo

    /** The GetMap URL the service names in its capabilities. */
    fun getMapUrl(): String? = capsInfo?.capabilities?.mapHref

    fun setWmsLayer(layer: CustomWMSTiledMapLayer) {
        wmsLayer = layer
    }

    fun getWmsLayer(): CustomWMSTiledMapLayer? = wmsLayer

    fun setWmsExtra(extra: CustomWMSTiledMapLayer.WmsLayerInfo) {
        wmsExtra = extra
    }

    /**
     * getTileCacheInfo and getWmsLayerInfo return the same stored value, so either name can be
     * used.
     */
    fun getTileCacheInfo(): CustomWMSTiledMapLayer.WmsLayerInfo? = wmsExtra

    fun getWmsLayerInfo(): CustomWMSTiledMapLayer.WmsLayerInfo? = wmsExtra

    /**
     * Unlike the other setters, this one accepts null, so the stored layer can be cleared.
     */
    fun setAddedLayer(layer: LayerDatabase.LayerInfo?) {
        addedLayer = layer
    }

    /** The layer stored by the wizard, which the map shows once the wizard finishes. */
    fun getLayerInfo(): LayerDatabase.LayerInfo? = addedLayer
}
