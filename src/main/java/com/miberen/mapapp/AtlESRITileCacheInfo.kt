/*
 * Base for ESRI tile caches: onDone creates the inherited tileSource from baseUrl through
 * TileSourceFactory with the zyx pattern, and getTileUrl delegates to it. The nested classes set
 * up street, topo and satellite caches, all up to zoom 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Parent class for ESRI related tile caches.
 */
abstract class AtlESRITileCacheInfo(
	nameResId: Int,
	localCacheName: String,
	imgFileExt: String,
	maxZoom: Int,
	atlId: String) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoom, true, atlId) {

	override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
		return tileSource?.buildTileUrl(tx, ty, zoomLevel)
	}

	override fun onDone() {
		val url = baseUrl
		if (url != null) {
			// A null baseUrl leaves tileSource unset, so tile URLs stay null.
			tileSource = TileSourceFactory.createUrlProvider("zyx", url)
		}
	}

	override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View {
		return inflater.inflate(LayoutIds.esriTileCacheInfo, group, false)
	}

	class ESStreetTC : AtlESRITileCacheInfo(common.StringRes.esriStreet, "esriStreet", ".jpeg", 19, "es_str")
	class ESTopoTC : AtlESRITileCacheInfo(common.StringRes.esriTopo, "esriTopo", ".png", 19, "es_top")
	class ESSatTC : AtlESRITileCacheInfo(common.StringRes.esriSatellite, "esriAerial", ".jpg", 19, "es_sat")
}
