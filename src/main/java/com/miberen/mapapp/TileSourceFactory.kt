package com.miberen.mapapp

import org.json.JSONArray
import org.json.JSONObject
import app.geo.JsonHelper
import app.geo.Logger
import app.geo.WmsUrls
import app.geo.getStringOr
import app.geo.getStringOrNull
import app.capabilities.ui.CapabilitiesFetcher
import app.capabilities.ui.LayeredWmsSource
import app.capabilities.ui.WmsConfig
import app.capabilities.ui.WmsTileSource
import app.capabilities.ui.WmsVersion
import app.wmts.WmtsCapabilitiesReader
import app.wmts.WmtsTileConfig
import app.wmts.WmtsTileSource
import java.io.File

/**
 * Builds tile sources from descriptor json; the descriptor's params select between plain url, WMS
 * and WMTS sources.
 */
object TileSourceFactory {

    /**
     * Maps a url scheme name to its tile source; any name other than the five listed throws
     * IllegalArgumentException.
     */
    fun createUrlProvider(type: String, baseURL: String, suffix: String? = null): TileSourceInfo {
        return when (type) {
            "osm" -> UrlTileSource.OsmTileSource(baseURL, suffix)
            "google" -> UrlTileSource.GoogleTileSource(baseURL, suffix)
            "tms" -> UrlTileSource.TmsTileSource(baseURL, suffix)
            "zyx" -> UrlTileSource.ZyxTileSource(baseURL, suffix)
            "bing" -> UrlTileSource.BingTileSource(baseURL, suffix, false)
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }

    /**
     * Builds a tile source from the json holding its descriptor.
     *
     * @param json the json holding the descriptor list and the optional 'ld' value.
     * @param cacheDir cache folder for capabilities documents
     *
     * @return the built tile source or null in case the descriptor could not be read
     */
    fun fromJsonResponse(json: JSONObject, cacheDir: File): TileSourceInfo? {
        // This cast runs before the error check, so a response without a 'result' array fails here
        // even when it carries an 'errorMessage'.
        val results = json["result"] as JSONArray

        if (json.has("errorMessage")) {
            throw Exception(json.getString("errorMessage"))
        }

        // Only the first descriptor is used; an empty 'result' array makes getJSONObject throw.
        val r = results.getJSONObject(0)
        val ldValue = readLdValue(json)

        return buildFromDescriptor(ldValue, r, cacheDir)
    }

    /**
     * Build a Tile source based on the descriptor
     *
     * @param ldValue value used to decrypt custom ts urls.
     * @param result  the descriptor of the tile source
     * @param cacheDir cache folder for capabilities documents
     *
     * @return the built Tile source or null in case descriptor could not be read
     */
    fun buildFromDescriptor(ldValue: String?, result: JSONObject, cacheDir: File): TileSourceInfo? {
        // A descriptor without 'params' counts as type "ts"; with 'params', its 'type' key is
        // required.
        val type = readSourceType(result)

        return when (type) {
            "ts" -> buildTsSource(ldValue, result)
            "wms" -> buildWmsSource(ldValue, result)
            "wmts" -> buildWmtsSource(ldValue, result, cacheDir)
            else -> {
                Logger.logDebug("Can not build an instance for type $type")
                null
            }
        }
    }

    private fun buildTsSource(ldValue: String?, result: JSONObject): TileSourceInfo? {
        // Missing 'params' or a missing 'subtype' falls back to the "osm" url scheme.
        val params = if (result.has("params")) result.getJSONObject("params") else null
        val subtype = if (params != null && params.has("subtype")) params.getString("subtype") else "osm"
        val tsUrl = result.getString("tsUrl")
        val suffix = readSuffix(ldValue, result)
        return createUrlProvider(subtype, tsUrl, suffix)
    }

    /**
     * Reads the WMS params from the json response (descriptor) to build the [TileSourceInfo] instance.
     *
     * @param ldValue value used to decrypt custom ts urls.
     * @param result the parsed json response
     * @return the built [TileSourceInfo]
     */
    private fun buildWmsSource(ldValue: String?, result: JSONObject): TileSourceInfo? {
        val tsUrl = result.getString("tsUrl")
        val suffix = readSuffix(ldValue, result)

        // Unlike the ts path, WMS has no defaults for its params, so their absence is an error.
        val params = if (result.has("params")) result.getJSONObject("params") else throw IllegalStateException("Params needed to configure new wms tile url builder")
        val subtype = params.getStringOrNull("subtype")
        val version = readWmsVersion(params)
        val crsEPSG = params.getString("crsEPSG")
        val crs = crsToEpsg(crsEPSG)
        val layers = params.getStringOrNull("layers")
        val imgFormat = params.getString("imgFormat")
        val transparent = JsonHelper.optBoolean(params, "transparent", false)
        val style = params.getStringOr("style", "")

        // Manual layer switching always builds a 1.1.1 config, whatever 'version' says, and reads
        // 'layers' as a zoom mapping such as "a[0-5],b[6]".
        if (subtype == "zldLayerSwitchManual") {
            requireNotNull(layers) { "layers parameter must be given!" }
            val cfg = WmsConfig(WmsVersion.V1_1_1, tsUrl, crs, layers, imgFormat, style)
            cfg.extraParams = suffix
            val layerZoomMapping: HashMap<Int, String> = parseLayerZoomMap(layers)
            return LayeredWmsSource.fromZoomLayers(cfg, layerZoomMapping)
        } else if (subtype == "zldLayerSwitchFromScaleDenom" && version == "1.3.0") {
            val capabilities = CapabilitiesFetcher().fetchCapabilities(WmsUrls.buildCapabilitiesUrl(tsUrl, "1.3.0"))
            val tsInfo = LayeredWmsSource.fromCapabilities(capabilities, crs, imgFormat)
            tsInfo.extraParams = suffix
            return tsInfo
        } else {
            // Only this plain path applies the 'transparent' flag.
            val cfg = WmsConfig.create(version, tsUrl, crs, layers, imgFormat, style)
            cfg.transparent = transparent
            cfg.extraParams = suffix
            return WmsTileSource(cfg)
        }
    }

    private fun buildWmtsSource(ldValue: String?, result: JSONObject, cacheDir: File): TileSourceInfo? {
        val tsUrl = result.getString("tsUrl")
        val suffix = readSuffix(ldValue, result)

        // Capabilities are read through the cache folder; a null result makes the !! below throw
        // NullPointerException.
        val cfg = WmtsCapabilitiesReader.ReaderConfig(WmtsCapabilitiesReader.ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels)
        val reader = WmtsCapabilitiesReader(cfg)
        val capabilities = reader.readCachedCapabilities(tsUrl, cacheDir)
        val params = result.getJSONObject("params")
        // 'tileMatrixSetId' and 'style' are required; a missing one throws NullPointerException.
        val tileMatrixSetId = params.getStringOrNull("tileMatrixSetId")!!
        val style = params.getStringOrNull("style")!!
        val wmtsCfg = WmtsTileConfig(capabilities!!, tileMatrixSetId, style)
        if (params.has("imgFormat")) {
            wmtsCfg.format = params.getString("imgFormat")
        }
        if (params.has("layers")) {
            wmtsCfg.layerId = params.getString("layers")
        }
        val tsInfo = WmtsTileSource(wmtsCfg)
        tsInfo.params = suffix

        return tsInfo
    }

    /**
     * A plain 'suffix' takes precedence over the encrypted 'suffixe'; when neither yields a value
     * the result is null.
     */
    private fun readSuffix(ldValue: String?, result: JSONObject): String? {

        // if a 'suffix' is returned, just use it
        var suffix = result.getStringOrNull("suffix")

        if (suffix == null) {
            // 'suffixe' holds these parameters as an encrypted String
            val suffixe = result.getStringOrNull("suffixe")
            if (suffixe != null) {
                try {
                    // An encrypted suffix with no ld value throws NullPointerException, which is
                    // not caught here; a cipher failure is only logged and leaves the suffix null.
                    SuffixCipher.decrypt(suffixe, ldValue!!)?.let { suffix = it }
                } catch (e: SuffixCipherException) {
                    Logger.logException(e)
                }
            }
        }

        return suffix
    }

    /**
     * Maps the CRS code string to the int passed to the WMS config; "4326" becomes 432623857, not
     * 4326. Any other code throws.
     */
    private fun crsToEpsg(crs: String): Int {
        return when (crs) {
            "4326" -> 432623857
            "3857" -> 3857
            "900913" -> 900913
            "102100" -> 102100
            "102113" -> 102113
            else -> throw IllegalArgumentException("unsupported crs: $crs")
        }
    }

    /**
     * Reads the 'ld' String value from the json.
     *
     * @param jsonObject the parsed json
     * @return the 'ld' String value from the json or <code>null</code> in case it is not present or its list is empty
     */
    private fun readLdValue(jsonObject: JSONObject): String? {
        if (jsonObject.has("ld")) {
            val jsonArray = jsonObject.getJSONArray("ld")
            if (jsonArray.length() > 0) {
                return jsonArray.getString(0)
            }
        }
        return null
    }

    private fun readSourceType(result: JSONObject): String {
        return if (result.has("params")) {
            result.getJSONObject("params").getString("type")
        } else {
            "ts"
        }
    }

    private fun readWmsVersion(params: JSONObject): String {
        return if (params.has("version")) params.getString("version") else "1.1.1"
    }

    /**
     * Parses "layer[zoom]" or "layer[from-to]" entries separated by commas, e.g. "a[0-2],b[3]"
     * gives 0,1,2 to a and 3 to b. Entries without brackets or with from > to are skipped; later
     * entries overwrite earlier zooms. A non-numeric zoom throws NumberFormatException.
     */
    private fun parseLayerZoomMap(layerZoom: String): HashMap<Int, String> {
        val layerZoomRawEntries = layerZoom.split(",").dropLastWhile { it.isEmpty() }
        val out = HashMap<Int, String>()
        layerZoomRawEntries.forEach { rawEntry ->
            val zoomLayerEntry = rawEntry.trim()
            val bracketStartIdx = zoomLayerEntry.indexOf('[')
            val bracketEndIdx = zoomLayerEntry.indexOf(']')
            if (bracketStartIdx == -1 || bracketEndIdx == -1) return@forEach
            val layer = zoomLayerEntry.substring(0, bracketStartIdx)
            val ziArr = zoomLayerEntry.substring(bracketStartIdx + 1, bracketEndIdx)
            if (ziArr.contains("-")) {
                val zoomRange = ziArr.split("-").dropLastWhile { it.isEmpty() }
                val from = zoomRange[0].trim().toInt()
                val to = zoomRange[1].trim().toInt()
                if (from > to) return@forEach
                for (zoom in from..to) {
                    out[zoom] = layer
                }
            } else {
                out[ziArr.toInt()] = layer
            }
        }
        return out
    }

}
