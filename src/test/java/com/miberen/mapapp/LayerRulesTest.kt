package com.miberen.mapapp

import app.wmts.Capabilities
import app.wmts.WmtsTileConfig
import app.wmts.WmtsTileSource
import geo2.BoundingBox
import geo2.GeoEnvelope
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/** The rules the map layers' tile requests rest on: WMS versions and axis orders, WMTS tile matrices. */
@RunWith(RobolectricTestRunner::class)
class LayerRulesTest {

    // the tile z=3, x=5, y=2, computed here: its Web Mercator metres and its longitudes/latitudes
    private val half = PI * 6378137.0
    private val res = 2 * half / 8
    private val mercator = doubleArrayOf(-half + 5 * res, half - 3 * res, -half + 6 * res, half - 2 * res) // west, south, east, north
    private fun lat(y: Int) = Math.toDegrees(atan(sinh(PI * (1 - 2.0 * y / 8))))
    private val lonLat = doubleArrayOf(45.0, lat(3), 90.0, lat(2))

    /** WMS 1.1.1 names the CRS "SRS", 1.3.0 "CRS"; the BBOX of a tile is its own box, in the axis order the CRS asks for. */
    @Test
    fun wmsGetMapNamesTheCrsByVersionAndGivesTheTilesBoxInTheCrsAxisOrder() {
        // the web API's WMS layers (TileSourceFactory → WmsTileSource); its "4326" asks for the map's tiles in lon/lat
        fun webApi(version: String, crs: String) = TileSourceFactory.buildFromDescriptor(null, JSONObject(
            """{"tsUrl":"http://h/wms?","params":{"type":"wms","version":"$version","crsEPSG":"$crs","layers":"a","imgFormat":"image/png"}}"""),
            File("."))!!.buildTileUrl(5, 2, 3)!!
        webApi("1.1.1", "3857").let { assertTrue(it, it.contains("VERSION=1.1.1") && it.contains("SRS=EPSG:3857")); assertBox(mercator, it) }
        webApi("1.1.1", "4326").let { assertTrue(it, it.contains("SRS=EPSG:4326")); assertBox(lonLat, it) }
        // 1.3.0 with EPSG:4326 would be latitude first: the code asks for CRS:84, longitude first
        webApi("1.3.0", "4326").let { assertTrue(it, it.contains("VERSION=1.3.0") && it.contains("CRS=CRS:84")); assertBox(lonLat, it) }
        // a WMS layer the user added (the wizard's CustomWMSTiledMapLayer): EPSG:4326 itself, latitude first in 1.3.0
        fun stored(version: String, crs: Int) = CustomWMSTiledMapLayer().apply {
            initialize(RuntimeEnvironment.getApplication(), CustomWMSTiledMapLayer.WmsInitConfig(CustomWMSTiledMapLayer.WmsLayerInfo(
                version, crs, version, "http://h/wms", "a", "", "image/png", GeoEnvelope(), BoundingBox.world), "W", "w", ".png", 0, 18), null)
        }.getTileUrl(5, 2, 3)!!
        stored("1.3.0", 4326).let { assertTrue(it, it.contains("CRS=EPSG:4326")); assertBox(doubleArrayOf(lonLat[1], lonLat[0], lonLat[3], lonLat[2]), it) }
        stored("1.1.1", 4326).let { assertTrue(it, it.contains("SRS=EPSG:4326")); assertBox(lonLat, it) }
        stored("1.3.0", 3857).let { assertTrue(it, it.contains("CRS=EPSG:3857")); assertBox(mercator, it) }
    }

    /** A WMTS tile matrix whose top-left corner is not the world's counts its columns and rows from its own corner (REST and KVP), in the layer configured. */
    @Test
    fun aWmtsTileMatrixCountsColumnsAndRowsFromItsOwnCorner() {
        fun caps(encoding: Capabilities.Encoding) = Capabilities().apply {
            encodings.add(encoding)
            getTileUrls[Capabilities.Encoding.KVP] = "http://h/kvp?"
            // a first layer on the same tile matrix set: the configured layer L is the one asked for
            layers.add(Capabilities.Layer().apply {
                identifier = "K"; tileMatrixSetIds.add("S")
                resourceUrl = Capabilities.ResourceUrl().apply { template = "http://h/k/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png" }
            })
            layers.add(Capabilities.Layer().apply {
                identifier = "L"; tileMatrixSetIds.add("S")
                resourceUrl = Capabilities.ResourceUrl().apply { template = "http://h/wmts/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png" }
            })
            tileMatrixSets.add(Capabilities.TileMatrixSet().apply {
                identifier = "S"; minZoom = 3; maxZoom = 3
                tileMatrices.add(Capabilities.TileMatrix().apply {
                    identifier = "m3"; zoomLevel = 3
                    // the north-west corner of the tile (4, 2), a metre inside it, as published corners are rounded
                    topLeftCorner[0] = -half + 4 * res + 1; topLeftCorner[1] = half - 2 * res - 1
                })
            })
        }
        // the map's tile (6, 5) is the matrix's column 6 - 4 and row 5 - 2
        assertEquals("http://h/wmts/S/m3/3/2.png", WmtsTileSource(WmtsTileConfig(caps(Capabilities.Encoding.REST), "S", "L", "default")).buildTileUrl(6, 5, 3))
        assertEquals("http://h/kvp?Service=WMTS&Request=GetTile&VERSION=1.0.0&Layer=L&Style=default&Format=image/png&TileMatrixSet=S&TileMatrix=m3&TileRow=3&TileCol=2",
            WmtsTileSource(WmtsTileConfig(caps(Capabilities.Encoding.KVP), "S", "L", "default")).buildTileUrl(6, 5, 3))
    }

    /** The BBOX parameter of [url] equals [expected] to a centimetre (the projection's world is 20037508.34 m wide each way) or 0.01 degree. */
    private fun assertBox(expected: DoubleArray, url: String) =
        assertArrayEquals(url, expected, url.substringAfter("BBOX=").substringBefore('&').split(',').map { it.toDouble() }.toDoubleArray(), 1e-2)
}
