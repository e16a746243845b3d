package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.StringRes
import java.util.Locale

/**
 * Base class for Google online tile caches.
 *
 * @param resId A String resource with the Cache name.
 * @param localCacheName The local cache name.
 * @param imgFileExt The file extension for cached images.
 * @param maxZoom Max Zoomlevel.
 * @param atlId The layer ID passed to the tile server lookup.
 * @param useLanguage Flag to include the language in the query.
 */
abstract class AtlGoogleTileCacheInfo(
    resId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String,
    private val useLanguage: Boolean
) : AtlTileCacheInfo(resId, localCacheName, imgFileExt, maxZoom, false, atlId) {

    /**
     * Read once, when the object is built, so a later change of the default locale does not reach
     * the tile URLs.
     */
    private val language = Locale.getDefault().language

    /**
     * Builds the tile URL by appending query parameters straight onto the base URL, with no
     * separator added. For tile 3/5 at zoom 4 the result is base + "x=3&y=5&z=4", plus
     * "&hl=<language>" when useLanguage is set. Returns null when there is no base URL.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val url = baseUrl ?: return null
        val sb = StringBuilder(url)
        sb.append("x=$tx&y=$ty&z=$zoomLevel")
        if (useLanguage) sb.append("&hl=$language")
        return sb.toString()
    }

    /**
     * Every Google layer uses the same attribution layout, and it is inflated without being
     * attached to rootView.
     */
    override fun createView(ctx: Context, rootView: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.google_attribution, rootView, false)
    }

    val isOnlineLayer: Boolean = true

    /**
     * Google Relief Map tile cache.
     *
     */
    class GTerrTC : AtlGoogleTileCacheInfo(StringRes.google_relief, "gterrain", ".jpg", 15, "gtr", true)

    /**
     * Google Road Map tile cache.
     *
     */
    class GRoadTC : AtlGoogleTileCacheInfo(StringRes.google_roadmap, "groad", ".png", 17, "grd", true)

    /**
     * Google Sattellite Tile Cache.
     *
     */
    class GSatTC : AtlGoogleTileCacheInfo(StringRes.google_satellite, "gsat", ".jpeg", 19, "gst", false)
}
