/*
 * Base for Bing tile caches: onDone builds a Bing tile source from the inherited baseUrl and
 * urlProvider.suffix, and getTileUrl delegates to it. Until onDone has run with a non-null
 * baseUrl, getTileUrl returns null. The two nested classes set up road (.png) and aerial (.jpg)
 * caches up to zoom 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.geo.Logger

/**
 * Parent class for Bing related tile caches.
 */
abstract class AtlBingTileCacheInfo(
	nameResId: Int,
	localCacheName: String,
	imgFileExt: String,
	maxZoom: Int,
	atlId: String,
	private val useQuadKeys: Boolean
) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoom, false, atlId) {

	/**
	 * Stays null until onDone runs with a non-null baseUrl.
	 */
	private var bingTileSource: UrlTileSource.BingTileSource? = null

	/**
	 * Returns null before onDone, or when baseUrl was null at that time.
	 */
	override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
		return bingTileSource?.buildTileUrl(tx, ty, zoomLevel)
	}

	override fun onDone() {
		val url = baseUrl
		if (url != null) {
			bingTileSource = UrlTileSource.BingTileSource(
					url,
					urlProvider.suffix,
					true)
		} else {
			Logger.logDebug("AtlBingTileCacheInfo: baseURL is null !!!")
		}
	}

	override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View? {
		return inflater.inflate(LayoutIds.bingTileCacheInfo, group, false)
	}

	class BRoadTC : AtlBingTileCacheInfo(common.StringRes.bingRoad, "ve_road", ".png", 19, "brd", true)
	class BAerialTC : AtlBingTileCacheInfo(common.StringRes.bingAerial, "ve_aerial", ".jpg", 19, "baerl", true)
}
