package com.miberen.mapapp

import com.sun.net.httpserver.HttpServer
import java.util.Collections

/**
 * Stand-in for a WMS service (1.3.0) on 127.0.0.1: GetCapabilities lists its own layers ("roads", "rivers") in
 * EPSG:3857 and EPSG:4326 with its own GetMap URL; GetMap answers a PNG for the asked box.
 */
object WmsServerStub {

    private var server: HttpServer? = null

    /** The query strings of the requests answered so far. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The service URL (without query), as a user enters it in the WMS wizard. */
    val serviceUrl: String get() = "http://127.0.0.1:${server!!.address.port}/wms"

    /** Starts the server once (later calls return the running one) and returns [serviceUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = LocalServer.start(HttpServer.create(), "/wms") { ex ->
                val query = ex.requestURI.rawQuery ?: ""
                requests.add(query)
                val params = query.split('&').mapNotNull {
                    val i = it.indexOf('='); if (i > 0) it.substring(0, i).uppercase() to it.substring(i + 1) else null
                }.toMap()
                // GetMap always answers one 256 x 256 PNG picked by BBOX, ignoring LAYERS, CRS,
                // WIDTH, HEIGHT and FORMAT, whereas a WMS 1.3.0 server draws the asked layers at
                // WIDTH x HEIGHT in the asked FORMAT.
                val (type, body) = when (params["REQUEST"]?.lowercase()) {
                    "getcapabilities" -> "text/xml" to capabilities().toByteArray()
                    "getmap" -> "image/png" to TileServerStub.tilePng(0, params["BBOX"].hashCode() and 0xff, 0)
                    else -> "text/plain" to null
                }
                // Other requests get status 400 and no ServiceExceptionReport, which a WMS 1.3.0
                // server sends in XML by default.
                LocalServer.reply(ex, type, body, if (body != null) 200 else 400)
            }
        }
        return serviceUrl
    }

    private fun layer(name: String, title: String, w: Double, e: Double, s: Double, n: Double) = """
        <Layer queryable="1"><Name>$name</Name><Title>$title</Title><CRS>EPSG:3857</CRS>
          <EX_GeographicBoundingBox><westBoundLongitude>$w</westBoundLongitude><eastBoundLongitude>$e</eastBoundLongitude>
            <southBoundLatitude>$s</southBoundLatitude><northBoundLatitude>$n</northBoundLatitude></EX_GeographicBoundingBox>
        </Layer>"""

    /** The capabilities document: a service, GetMap in PNG and JPEG, a root layer with two named layers. */
    fun capabilities(): String = """<?xml version="1.0" encoding="UTF-8"?>
<WMS_Capabilities version="1.3.0" xmlns="http://www.opengis.net/wms" xmlns:xlink="http://www.w3.org/1999/xlink">
  <Service><Name>WMS</Name><Title>Stand-in WMS</Title><Abstract>Local test service</Abstract>
    <OnlineResource xlink:href="$serviceUrl"/></Service>
  <Capability>
    <Request>
      <GetCapabilities><Format>text/xml</Format></GetCapabilities>
      <GetMap><Format>image/png</Format><Format>image/jpeg</Format>
        <DCPType><HTTP><Get><OnlineResource xlink:href="$serviceUrl?"/></Get></HTTP></DCPType></GetMap>
    </Request>
    <Layer><Title>Stand-in layers</Title><CRS>EPSG:3857</CRS><CRS>EPSG:4326</CRS>
      <EX_GeographicBoundingBox><westBoundLongitude>5.0</westBoundLongitude><eastBoundLongitude>15.0</eastBoundLongitude>
        <southBoundLatitude>47.0</southBoundLatitude><northBoundLatitude>55.0</northBoundLatitude></EX_GeographicBoundingBox>
      ${layer("roads", "Roads", 5.0, 15.0, 47.0, 55.0)}
      ${layer("rivers", "Rivers", 6.0, 14.0, 48.0, 54.0)}
    </Layer>
  </Capability>
</WMS_Capabilities>
"""
}
