/*
 * Resolves the tile server URL for a map layer by requesting it asynchronously from the web API
 * and parsing the JSON reply. A successful reply's first entry is written both here and into the
 * layer's baseUrl. A failed request or parse falls back to the fallback URL when one was given. In
 * every case the outcome reaches the caller only through the LayerCallback.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.getMessageOr
import org.json.JSONException
import org.json.JSONObject
import res.StringRes

/**
 * Helper to fetch one or more tile server urls from the given layer identifier.
 *
 * @param layerIds The layer Id(s)
 * @param layer The [TiledMapLayer]
 * @param fallbackUrl Fallback url used when fetching fails.
 */
class TileServerResolver private constructor(
    private val layer: TiledMapLayer,
    private val layerIds: Array<String>,
    private val fallbackUrl: String?) {

    /**
     * Wraps the single layer id in a one-element array.
     */
    constructor(tcInfo: TiledMapLayer, atlLayerId: String, fallbackUrl: String?) : this(tcInfo, arrayOf(atlLayerId), fallbackUrl)

    var tileUrl: String? = null
        private set

    var suffix: String? = null
        private set

    /**
     * Cleared only after a non-empty result parses or the fallback URL is applied.
     */
    var needsFetch = true
        private set

    private var entries = ArrayList<TileServerEntry>()

    /**
     * With a fallback, the fallback URL is installed but an error is still reported. Without one,
     * needsFetch stays true and ERR_UNKNOWN is sent.
     */
    private fun handleFailure(callback: TiledMapLayer.LayerCallback, message: String) {
        val errorCode = if (fallbackUrl != null) {
            tileUrl = fallbackUrl
            layer.baseUrl = fallbackUrl
            needsFetch = false
            TiledMapLayer.LayerCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK
        } else {
            TiledMapLayer.LayerCallback.ErrorCode.ERR_UNKNOWN
        }

        callback.onLayerError(layer, errorCode, message)
        (layer as? IAtlTileCacheInfo)?.also { cl ->
            cl.onResult(message)
        }
    }

    private fun parseResponse(callback: TiledMapLayer.LayerCallback, obj: JSONObject) {
        try {
            val jResult = obj.getJSONArray("result")
            // An empty result array changes no state and triggers no callback.
            if (jResult.length() > 0) {
                for (i in 0 until jResult.length()) {
                    val jo = jResult.getJSONObject(i)
                    val baseUrl = jo.getString("tsUrl")
                    val suffix = if (jo.has("suffix")) {
                        jo.getString("suffix")
                    } else null

                    // Only the first entry sets the active URL and suffix. For three entries, the
                    // first entry's tsUrl is used and all three are stored.
                    if (i == 0) {
                        tileUrl = baseUrl
                        layer.baseUrl = baseUrl
                        // Qualified because the local suffix shadows the property.
                        this@TileServerResolver.suffix = suffix
                    }
                    entries.add(TileServerEntry(jo, baseUrl, suffix))
                }

                (layer as? IAtlTileCacheInfo)?.onDone()

                needsFetch = false
                callback.onLayerReady(layer, null)
            }
        } catch (e: JSONException) {
            // Entries added before a malformed element stay in the list.
            handleFailure(callback, e.getMessageOr())
        }
    }

    /**
     * Fetch the tile server urls.
     *
     * Implementation detail:
     *
     * It calls either [TiledMapLayer.LayerCallback.onError] or
     * [TiledMapLayer.LayerCallback.onSuccess] to notify the caller.
     *
     * When the request fails the fallbackUrl will be used, if one was given.
     */
    fun fetchTileServers(ctx: Context, callback: TiledMapLayer.LayerCallback): Boolean {
        // When offline, no request is sent; the caller gets a retry error instead.
        if (!MapWebApi.isOnline(ctx)) {
            callback.onLayerError(layer, TiledMapLayer.LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }
        MapWebApi.requestUrlAsync(ctx,
            MapWebApi.buildLayersParam(ctx, *layerIds),
            onResultListener = {
                parseResponse(callback, it)
            },
            onErrorListener = object : SignInListener {
                override fun onError(errorCode: SignInListener.SignInError, message: String?) {
                    // A null message is replaced by the localized fallback_error text.
                    handleFailure(callback, message ?: ctx.getString(StringRes.fallback_error))
                }
            })
        // Returns true whatever happens; the result arrives later through the callback.
        return true
    }

    class TileServerEntry(private val result: JSONObject, private val baseUrl: String, private val suffix: String?)
}
