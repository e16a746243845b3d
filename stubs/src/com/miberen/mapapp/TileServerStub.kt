package com.miberen.mapapp

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Stand-in for the online tile servers the map layers fetch their z/x/y tiles from: on 127.0.0.1, it draws a PNG per request.
 */
object TileServerStub {

    private var server: HttpServer? = null

    /** The paths (with query) of the requests answered so far. */
    val requests: MutableList<String> = CopyOnWriteArrayList() // tests read it while the server thread adds

    /** The tile server's base URL, ending in "/": tiles are at base + "z/x/y" with an optional ".png". */
    val tileBaseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/tiles/"

    /** Starts the server once (later calls return the running one) and returns [tileBaseUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = LocalServer.start(HttpServer.create(), "/tiles/") { ex ->
                requests.add(ex.requestURI.toString())
                val parts = ex.requestURI.path.removePrefix("/tiles/").removeSuffix(".png").split("/")
                val zxy = parts.mapNotNull { it.toIntOrNull() }
                val body = if (zxy.size == 3) tilePng(zxy[0], zxy[1], zxy[2]) else null
                LocalServer.reply(ex, if (body != null) "image/png" else "text/plain", body)
            }
        }
        return tileBaseUrl
    }

    /** The fill colour (0xRRGGBB) of tile z/x/y: each tile has its own, framed by a dark grey line. */
    fun colorOf(z: Int, x: Int, y: Int): Int {
        val h = (z * 73856093) xor (x * 19349663) xor (y * 83492791)
        return (0x80 + (h and 0x3f) shl 16) or (0xa0 + (h shr 6 and 0x3f) shl 8) or (0x80 + (h shr 12 and 0x3f))
    }

    /** A 256 x 256 PNG of tile z/x/y: its colour with a 2 px frame. */
    fun tilePng(z: Int, x: Int, y: Int): ByteArray {
        val size = 256
        val fill = colorOf(z, x, y)
        val raw = ByteArrayOutputStream()
        for (py in 0 until size) {
            raw.write(0) // no filter
            for (px in 0 until size) {
                val c = if (px < 2 || py < 2 || px >= size - 2 || py >= size - 2) 0x404040 else fill
                raw.write(c shr 16 and 0xff)
                raw.write(c shr 8 and 0xff)
                raw.write(c and 0xff)
            }
        }
        val idat = ByteArrayOutputStream()
        DeflaterOutputStream(idat).use { it.write(raw.toByteArray()) }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk(out, "IDAT", idat.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray()
        val crc = CRC32().apply { update(typeBytes); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(typeBytes)
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
