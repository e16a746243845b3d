package com.miberen.mapapp

import android.content.Context
import app.capabilities.ui.WmsTileSource
import geo2.BoundingBox
import org.json.JSONObject
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * A tiled map layer drawn from a WMS service: each tile is one GetMap request for the tile's bounds.
 */
open class CustomWMSTiledMapLayer : BoundedTileLayer() {

    /**
     * What a WMS layer needs to build its GetMap requests, stored as JSON in the layer database.
     */
    class WmsLayerInfo(
        val version: String,
        val crs: Int,
        val capsVersion: String?,
        val capsUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        val rootBounds: BoundingBox,
        val layerBounds: BoundingBox
    ) {
        /** The label chosen by the user, if any. */
        var label: String? = null

        /** The local cache name chosen by the user, if any. */
        var lcName: String? = null

        /** Whether the GetMap images are asked for with a transparent background (an overlay). */
        var transparent: Boolean = false

        fun toJson(): String {
            val json = JSONObject()
            json.put("version", version)
            json.put("crs", crs)
            json.put("capsVersion", capsVersion)
            json.put("capsUrl", capsUrl)
            json.put("layers", layerNames)
            json.put("styles", styles)
            json.put("format", imgFormat)
            json.put("rootBounds", rootBounds.serialize())
            json.put("layerBounds", layerBounds.serialize())
            json.put("label", label)
            json.put("lcName", lcName)
            json.put("transparent", transparent)
            return json.toString()
        }

        companion object {
            fun parse(s: String): WmsLayerInfo? {
                val json = JSONObject(s)
                return WmsLayerInfo(
                    json.getString("version"),
                    json.getInt("crs"),
                    json.optString("capsVersion", null),
                    json.getString("capsUrl"),
                    json.getString("layers"),
                    json.optString("styles", ""),
                    json.getString("format"),
                    BoundingBox.parse(json.getString("rootBounds")),
                    BoundingBox.parse(json.getString("layerBounds"))
                ).apply {
                    label = json.optString("label", null)
                    lcName = json.optString("lcName", null)
                    transparent = json.optBoolean("transparent", false)
                }
            }
        }
    }

    /**
     * The init config of a [CustomWMSTiledMapLayer].
     */
    class WmsInitConfig(
        val wmsLayerInfo: WmsLayerInfo,
        label: String,
        lcName: String,
        imgExt: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        overlay: Boolean = false
    ) : TiledMapLayer.LayerConfig(wmsLayerInfo.capsUrl, label, lcName, imgExt, minZoom, maxZoom, tileSize, true, overlay)

    /** The area the layer has tiles for; the whole world unless a subclass narrows it. */
    override var bounds: BoundingBox = BoundingBox.world

    /** Whether the cached tile file [f] may be shown; every file may unless a subclass says otherwise. */
    open fun isValidCacheFile(ctx: Context, f: File): Boolean = true

    override fun isInvalidTileFile(ctx: Context, f: File): Boolean = !isValidCacheFile(ctx, f)

    /** The GetMap requests of the layers chosen last (the wizard's preview); when set, it builds the tile URLs. */
    var wmsClient: WmsTileSource? = null

    /** The WMS settings, set by [initialize]. */
    var wmsLayerInfo: WmsLayerInfo? = null
        private set

    val minZoom: Int get() = minZoomLevel

    val maxZoom: Int get() = maxZoomLevel

    fun isOverlay(): Boolean = tiledOverlay

    fun getImgExt(): String? = imgFileExt

    fun getDefaultBounds(): BoundingBox = wmsLayerInfo?.layerBounds ?: BoundingBox.world

    fun getDefaultLabel(ctx: Context): String = getLocalizedLabel(ctx).ifEmpty { wmsLayerInfo?.layerNames ?: "WMS" }

    fun getDefaultLcName(): String = cacheDir?.trimEnd('/') ?: "wms_" + (wmsLayerInfo?.layerNames ?: "").replace(Regex("[^A-Za-z0-9_]"), "_")

    override fun initialize(ctx: Context, initConfig: LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)
        if (initConfig is WmsInitConfig) {
            wmsLayerInfo = initConfig.wmsLayerInfo
        }
    }

    /**
     * The GetMap URL of the tile; only EPSG:3857 (and its alias 900913) and EPSG:4326 are
     * handled, for any other CRS there is no URL.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        wmsClient?.let { return it.buildTileUrl(tx, ty, zoomLevel) }
        val info = wmsLayerInfo ?: return null
        val n = (1L shl zoomLevel).toDouble()
        val bbox = when (info.crs) {
            3857, 900913 -> {
                val half = PI * 6378137.0
                val res = 2 * half / n
                "${-half + tx * res},${half - (ty + 1) * res},${-half + (tx + 1) * res},${half - ty * res}"
            }
            4326 -> {
                val west = tx / n * 360.0 - 180.0
                val east = (tx + 1) / n * 360.0 - 180.0
                val north = Math.toDegrees(atan(sinh(PI * (1 - 2 * ty / n))))
                val south = Math.toDegrees(atan(sinh(PI * (1 - 2 * (ty + 1) / n))))
                // WMS 1.3.0 uses the latitude-first axis order of EPSG:4326.
                if (info.version.startsWith("1.3")) "$south,$west,$north,$east" else "$west,$south,$east,$north"
            }
            else -> return null
        }
        val crsParam = if (info.version.startsWith("1.3")) "CRS" else "SRS"
        val sep = if (info.capsUrl.contains('?')) (if (info.capsUrl.endsWith('?') || info.capsUrl.endsWith('&')) "" else "&") else "?"
        return StringBuilder(info.capsUrl).append(sep)
            .append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(info.version)
            .append("&LAYERS=").append(info.layerNames.replace(' ', '+'))
            .append("&STYLES=").append(info.styles)
            .append("&FORMAT=").append(info.imgFormat)
            .append("&TRANSPARENT=").append(if (tiledOverlay || info.transparent) "TRUE" else "FALSE")
            .append("&WIDTH=").append(tileSize).append("&HEIGHT=").append(tileSize)
            .append('&').append(crsParam).append("=EPSG:").append(info.crs)
            .append("&BBOX=").append(bbox)
            .toString()
    }
}
