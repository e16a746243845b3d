package com.miberen.mapapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** What the stand-in servers share: their server on a free port of 127.0.0.1, and how they answer. */
object LocalServer {

    /** Binds [server] (HTTP or HTTPS, set up by its stand-in) to a free loopback port, answers [path] with [handler], starts it. */
    fun <S : HttpServer> start(server: S, path: String, handler: HttpHandler): S {
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext(path, handler)
        server.start()
        return server
    }

    /** Answers [body] as [type] with [code] (200, or 404 when there is no body). */
    fun reply(ex: HttpExchange, type: String, body: ByteArray?, code: Int = if (body != null) 200 else 404) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1L)
        ex.responseBody.use { if (body != null) it.write(body) }
    }
}
