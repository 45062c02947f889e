/*
 * Stand-in for the SDK's backend, which is the maker's and can't be had here: a small HTTP server
 * on 127.0.0.1 that answers every call NetworkService makes from the miniapps of its data file
 * (stubs/data/miniapps.json) and what it was sent. It keeps consents and issued tokens, and records
 * sessions, transactions and error events for whoever started it to read. It also serves the files
 * of stubs/data/files for downloads and shares.
 */
package io.boxo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub private constructor(private val server: HttpServer) {

    /** The base URL to give NetworkService, e.g. http://127.0.0.1:40123 */
    val url: String = "http://127.0.0.1:${server.address.port}"

    private val data = JSONObject(
        javaClass.getResourceAsStream("/miniapps.json")!!.reader().readText().replace("{base}", url)
    )
    private val consents = mutableMapOf<String, Boolean>()

    val tokens = mutableMapOf<String, String>()
    val sessions = mutableListOf<JSONObject>()
    val transactions = mutableListOf<JSONObject>()
    val errors = mutableListOf<JSONObject>()

    private fun miniapps() = data.getJSONArray("miniapps").let { array ->
        List(array.length()) { array.getJSONObject(it) }
    }

    private fun miniapp(appId: String) = miniapps().firstOrNull { it.getString("app_id") == appId }

    private fun consentKey(body: JSONObject) = body.getString("app_id") + "/" + body.optString("user_id")

    /** Answers one API call: a status and a JSON body. */
    @Synchronized
    fun answer(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val appId = body.optString("app_id")
        return when (path) {
            "/miniapps/settings" -> miniapp(appId)?.let {
                200 to JSONObject(it.getJSONObject("settings").toString())
                    .put("is_consented", consents[consentKey(body)] ?: false)
            } ?: refuse("Miniapp $appId is not available")
            "/miniapps/list" -> 200 to JSONObject().put("miniapps", JSONArray(miniapps().map {
                JSONObject(it.toString()).apply { remove("settings") }
            }))
            "/auth/login" -> {
                val code = body.optString("auth_code")
                val user = data.getJSONObject("auth_codes").optString(code)
                if (miniapp(appId) == null || user.isEmpty()) {
                    400 to JSONObject().put("message", "Auth code '$code' was not accepted")
                        .put("data", JSONObject().put("auth_code", code).put("app_id", appId))
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = user
                    consents[consentKey(body)] = true
                    200 to JSONObject().put("token", token).put("user", user).put("app_id", appId)
                }
            }
            "/consent" -> 200 to JSONObject().put("is_consented", consents[consentKey(body)] ?: false)
            "/consent/revoke" -> {
                consents[consentKey(body)] = false
                200 to JSONObject().put("is_consented", false)
            }
            "/events/session-start", "/events/session-end" -> record(sessions, body.put("event", path))
            "/events/transaction" -> runCatching { body.put("payload", JSONObject(body.getString("payload"))) }
                .fold({ record(transactions, it) }, { refuse("The transaction payload can't be read") })
            "/events/error" -> record(errors, body)
            else -> 404 to JSONObject().put("message", "No such call: $path")
        }
    }

    private fun record(list: MutableList<JSONObject>, body: JSONObject): Pair<Int, JSONObject> {
        list.add(body)
        return 200 to JSONObject().put("result", true)
    }

    private fun refuse(message: String) = 400 to JSONObject().put("message", message)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = it.requestURI.path
            if (it.requestMethod == "GET" && path.startsWith("/files/")) {
                val file = javaClass.getResourceAsStream("/files/" + path.removePrefix("/files/"))
                    ?.readBytes()
                it.sendResponseHeaders(if (file != null) 200 else 404, file?.size?.toLong() ?: -1)
                file?.let { bytes -> it.responseBody.write(bytes) }
                return
            }
            val (status, json) = answer(path, JSONObject(it.requestBody.reader().readText()))
            val bytes = json.toString().toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts a server on a free port of 127.0.0.1. */
        fun start(): BackendStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val stub = BackendStub(server)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }
    }
}
