package com.miberen.mapapp

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * Stand-in for the sync service (`sync.SyncClient`) on 127.0.0.1: `POST /api/v1/itemCreate/<session token>` with an
 * item's JSON keeps the item under a new global id and answers `{"global_id": <id>}`; an unknown session token or a
 * body that is no JSON object is refused with `{"errors": [<message>]}`, as the client reads errors. The sign-in
 * service is not rebuilt: [newSession] gives a token that the service knows, as a sign-in would.
 */
object SyncServerStub {

    private var server: HttpServer? = null

    private val sessions: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** The items received, by the global id given to each. */
    val items: MutableMap<Long, JSONObject> = Collections.synchronizedMap(LinkedHashMap())

    private var lastId = 1000L

    /** A new session token that the service accepts. */
    fun newSession(): String = ("s" + System.nanoTime().toString(36)).also { sessions.add(it) }

    private fun refused(message: String) = JSONObject().put("errors", JSONArray().put(message))

    private fun answer(action: String, token: String, body: String): JSONObject {
        if (token !in sessions) return refused("Unknown session, please sign in again.")
        if (action != "itemCreate") return refused("Unknown action $action")
        val item = try { JSONObject(body) } catch (e: org.json.JSONException) {
            return refused("The item is no JSON object.")
        }
        val id = synchronized(this) { ++lastId }
        items[id] = item
        return JSONObject().put("global_id", id)
    }

    /** Starts the service once; returns its base URL (the part before "/api/v1"). */
    fun start(): String {
        if (server == null) {
            server = LocalServer.start(HttpServer.create(), "/api/v1/") { ex ->
                val parts = ex.requestURI.path.removePrefix("/api/v1/").split('/')
                val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
                val reply = if (ex.requestMethod == "POST" && parts.size == 2) answer(parts[0], parts[1], body) else null
                LocalServer.reply(ex, "application/json", reply?.toString()?.toByteArray())
            }
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }
}
