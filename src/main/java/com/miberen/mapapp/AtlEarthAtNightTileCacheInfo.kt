/*
 * Tile cache up to zoom 8 whose onDone builds a WMS 1.1.1 tile source from baseUrl for the
 * earth_at_night_v2 layer as JPEG; getTileUrl returns null until then.
 */
package com.miberen.mapapp

import app.capabilities.ui.WmsConfig
import app.capabilities.ui.WmsTileSource
import app.capabilities.ui.WmsVersion

class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(
	common.StringRes.earthAtNight,
	"EarthAtNight",
	".jpg",
	8,
	true,
	"atlean") {

	override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
		return tileSource?.buildTileUrl(tx, ty, zoomLevel)
	}

	override fun onDone() {
		val url = baseUrl
		if (url != null) {
			tileSource = WmsTileSource(
				WmsConfig(WmsVersion.V1_1_1, url, 900913, "earth_at_night_v2", "image/jpeg")
			)
		}
	}
}
