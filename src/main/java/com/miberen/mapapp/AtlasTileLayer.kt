/*
 * Provides a tile layer whose URL builder comes from the MapWeb API for the layer id atlId, with
 * an optional fallback builder that subclasses can supply. fetchTileSource checks connectivity,
 * then starts a coroutine that does the request and JSON parsing on the IO dispatcher and returns
 * to the main thread to install the builder, set isReady and notify the callback. Until urlBuilder
 * is set, getTileUrl yields null and the zoom lookups yield 0. needsInit is set at construction
 * and cleared once a fetch attempt finishes, whatever its outcome.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.TiledMapLayer.LayerCallback
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

abstract class AtlasTileLayer(
    minZoom: Int, localCacheName: String, imgFileExt: String, maxZoom: Int,
    val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : PartialDefinedTiledMapLayer("", minZoom, localCacheName, imgFileExt, maxZoom) {

    /**
     * Stays null until the fetch coroutine installs either the API builder or the fallback;
     * getTileUrl and both zoom overrides read it.
     */
    protected var urlBuilder: TileSourceInfo? = null
    /**
     * When false, the fetch skips the API request and installs the fallback builder, if one
     * exists.
     */
    protected var idle = true

    init {
        OOB_TILE_ASSET_NAME = oobTileAssetName
        needsInit = true
    }

    override fun getMinZoomLevel(zoom: Int) = urlBuilder?.getTileSizeFor(zoom) ?: 0
    override fun getMaxZoomLevel(zoom: Int) = urlBuilder?.getMaxZoomFor(zoom) ?: 0

    /**
     * Used as fallback if requested from the MapWeb API failed.
     */
    protected open fun createFallbackBuilder(): TileSourceInfo? = null

    /**
     * Returns null while no builder is installed or the tile lies out of bounds, so callers must
     * treat null as "no tile to load".
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        val ub = urlBuilder ?: return null
        if (!isTileInBounds(tileX, tileY, zoomLevel)) return null
        return ub.buildTileUrl(tileX, tileY, zoomLevel)
    }

    /**
     * Always returns true. When offline, the error is reported synchronously on the calling
     * thread; every other outcome is reported later from the coroutine.
     */
    override fun fetchTileSource(ctx: Context, callback: LayerCallback): Boolean {
        if (!MapWebApi.isOnline(ctx)) {
            needsInit = false
            callback.onLayerError(this, LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        /** Reports [code] on the main thread, as the callback expects. */
        suspend fun reportError(code: LayerCallback.ErrorCode) =
            withContext(Dispatchers.Main) { callback.onLayerError(this@AtlasTileLayer, code, null) }

        CoroutineScope(Dispatchers.Main).launch {
            // Written inside the IO block and read after withContext returns, so the read always
            // sees the value the block set.
            var fallbackBuilder: TileSourceInfo? = null
            val urlBuilderFrmApi = withContext(Dispatchers.IO) {
                try {
                    if (!idle) {
                        fallbackBuilder = createFallbackBuilder()
                        return@withContext null
                    }
                    val layersUrl = MapWebApi.buildLayersParam(ctx, atlId)
                    // With no response text, a fallback builder suppresses the network error,
                    // because the code after withContext installs it instead.
                    val json = MapWebApi.fetchText(ctx, layersUrl) ?: run {
                        fallbackBuilder = createFallbackBuilder()
                        if (fallbackBuilder != null) {
                            return@withContext null
                        }
                        reportError(LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY)
                        return@withContext null
                    }
                    val resultObj = JSONObject(json)
                    if (MapWebApi.isSuccessful(resultObj)) {
                        // A null cacheDir yields a null builder with no reported error; if there
                        // is also no fallback, neither callback fires.
                        val cacheName = cacheDir
                        if (cacheName != null) {
                            val cacheDir = File(AppHelper.getDataRootDir(ctx), cacheName)
                            TileSourceFactory.fromJsonResponse(resultObj, cacheDir)
                        } else {
                            null
                        }
                    } else {
                        fallbackBuilder = createFallbackBuilder()
                        if (fallbackBuilder != null) {
                            return@withContext null
                        }
                        reportError(LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY)
                        null
                    }
                } catch (ex: JSONException) {
                    reportError(LayerCallback.ErrorCode.ERR_UNKNOWN)
                    null
                } catch (ex: ConnectException) {
                    fallbackBuilder = createFallbackBuilder()
                    if (fallbackBuilder != null) return@withContext null

                    reportError(LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY)
                    null
                } catch (ex: Exception) {
                    reportError(LayerCallback.ErrorCode.ERR_UNKNOWN)
                    null
                }

            }

            // The API builder takes precedence. The fallback still makes the layer ready, but it
            // is announced through onLayerError with the fallback code, so listeners must not
            // treat that call as fatal.
            if (urlBuilderFrmApi != null) {
                urlBuilder = urlBuilderFrmApi
                isReady = true
                callback.onLayerReady(this@AtlasTileLayer, urlBuilderFrmApi.getName())
            } else if (fallbackBuilder != null) {
                urlBuilder = fallbackBuilder
                isReady = true
                callback.onLayerError(this@AtlasTileLayer, LayerCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK, "Using fallback URL Builder")
            }
            // Cleared on every path, including error paths and the silent null result.
            needsInit = false
        }
        return true
    }
}
