package com.miberen.mapapp

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a WMTS service (1.0.0, RESTful) on 127.0.0.1: GetCapabilities lists its own layers ("orto_foraar_webm"
 * in the tile matrix set "DFD_GoogleMapsCompatible" (EPSG:3857, zoom 0-16), "skaermkort" in "View1": EPSG:25832 (UTM 32N)
 * from 120000 E 6500000 N, 14 levels of 1638.4 m a pixel halving from level to level, 880 x 600 km)
 * with its own tile URL template; each tile /wmts/<layer>/<style>/<set>/<matrix>/<row>/<col> is drawn per request
 * (TileServerStub's picture of tile matrix/col/row). Any path with "request=getCapabilities" answers the capabilities,
 * so the system property "mapapp.datafordeler.url" (the Danish layers' service host) can point at [serviceRoot].
 */
object WmtsServerStub {

    private var server: HttpServer? = null

    /** The paths (with query) of the requests answered so far. */
    val requests: MutableList<String> = CopyOnWriteArrayList() // tests read it while the server thread adds

    private val LAYERS = listOf("orto_foraar_webm" to "DFD_GoogleMapsCompatible", "skaermkort" to "View1")

    /** The service host, as "mapapp.datafordeler.url" takes it. */
    val serviceRoot: String get() = "http://127.0.0.1:${server!!.address.port}"

    private val base: String get() = "$serviceRoot/wmts"

    /** The GetCapabilities URL of the service. */
    val capabilitiesUrl: String get() = "$base?service=wmts&request=getCapabilities"

    /** Starts the server once (later calls return the running one) and returns [capabilitiesUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = LocalServer.start(HttpServer.create(), "/") { ex ->
                requests.add(ex.requestURI.toString())
                val query = (ex.requestURI.rawQuery ?: "").lowercase()
                val tile = ex.requestURI.path.removePrefix("/wmts/").substringBeforeLast('.').split("/")
                val (type, body) = when {
                    query.contains("request=getcapabilities") -> "text/xml" to capabilities().toByteArray()
                    tile.size == 6 && LAYERS.any { it.first == tile[0] && it.second == tile[2] } &&
                        tile.drop(3).all { it.toIntOrNull() != null } ->
                        "image/png" to TileServerStub.tilePng(tile[3].toInt(), tile[5].toInt(), tile[4].toInt())
                    else -> "text/plain" to null
                }
                LocalServer.reply(ex, type, body)
            }
        }
        return capabilitiesUrl
    }

    /** The capabilities document: the layers, their tile matrix sets (Google Maps compatible), the GetTile operation and then the GetCapabilities one. */
    fun capabilities(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>
<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1" xmlns:xlink="http://www.w3.org/1999/xlink" version="1.0.0">
<ows:OperationsMetadata><ows:Operation name="GetTile"><ows:DCP><ows:HTTP><ows:Get xlink:href="$base/">
<ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>RESTful</ows:Value></ows:AllowedValues></ows:Constraint>
</ows:Get></ows:HTTP></ows:DCP></ows:Operation><ows:Operation name="GetCapabilities"><ows:DCP><ows:HTTP><ows:Get xlink:href="$base?">
<ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>KVP</ows:Value></ows:AllowedValues></ows:Constraint>
</ows:Get></ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata>
<Contents>
""")
        for ((layer, set) in LAYERS) {
            append("""<Layer><ows:Title>$layer</ows:Title><ows:Identifier>$layer</ows:Identifier>
<ows:WGS84BoundingBox><ows:LowerCorner>7.0 54.5</ows:LowerCorner><ows:UpperCorner>15.5 58.0</ows:UpperCorner></ows:WGS84BoundingBox>
<Style isDefault="true"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>
<TileMatrixSetLink><TileMatrixSet>$set</TileMatrixSet></TileMatrixSetLink>
<ResourceURL format="image/png" resourceType="tile" template="$base/$layer/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"/>
</Layer>
""")
        }
        for ((_, set) in LAYERS) {
            if (set == "View1") {
                append("<TileMatrixSet><ows:Identifier>$set</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::25832</ows:SupportedCRS>\n")
                for (l in 0..13) {
                    val tileMetres = 256 * 1638.4 / (1 shl l)
                    append("<TileMatrix><ows:Identifier>$l</ows:Identifier><ScaleDenominator>${1638.4 / (1 shl l) / 0.00028}</ScaleDenominator>")
                    append("<TopLeftCorner>120000 6500000</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>")
                    append("<MatrixWidth>${Math.ceil(880000 / tileMetres).toInt()}</MatrixWidth><MatrixHeight>${Math.ceil(600000 / tileMetres).toInt()}</MatrixHeight></TileMatrix>\n")
                }
                append("</TileMatrixSet>\n")
                continue
            }
            append("<TileMatrixSet><ows:Identifier>$set</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>\n")
            for (z in 0..16) {
                val n = 1 shl z
                append("<TileMatrix><ows:Identifier>$z</ows:Identifier><ScaleDenominator>${559082264.0287178 / n}</ScaleDenominator>")
                append("<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>")
                append("<MatrixWidth>$n</MatrixWidth><MatrixHeight>$n</MatrixHeight></TileMatrix>\n")
            }
            append("</TileMatrixSet>\n")
        }
        append("</Contents></Capabilities>\n")
    }
}
