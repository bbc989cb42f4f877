// Stand-in for the TapTap compliance server (real-name records and anti-addiction config): a small
// HTTP server on 127.0.0.1 answering the compliance API from the records a run registers. start()
// points the client at it through the system property tapsdk.api.url.
package compliance.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ComplianceServer private constructor() {
    /** Real-name records: user identifier -> age. */
    private val users = ConcurrentHashMap<String, Int>()

    /** TapTap tokens carrying a real-name record: kid -> age. */
    private val tapTokens = ConcurrentHashMap<String, Int>()

    /** Issued anti-addiction tokens -> user identifier. */
    private val antiTokens = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/real-name/v1/config") { answer(it) { q -> config(q) } }
        createContext("/real-name/v1/identity") { answer(it) { q -> identity(q["user_identifier"]) } }
        createContext("/real-name/v1/verify-by-tap-token") { exchange ->
            answer(exchange) { q -> verifyByTapToken(q["user_identifier"], exchange.requestHeaders.getFirst("X-TAP-Token-Kid")) }
        }
        createContext("/anti-addiction/v1/get-config-by-token") { exchange ->
            answer(exchange) { q -> antiConfig(q["user_identifier"], exchange.requestHeaders.getFirst("X-TAP-Anti-Addiction-Token")) }
        }
    }

    fun registerUser(userId: String, age: Int) {
        users[userId] = age
    }

    fun registerTapToken(kid: String, age: Int) {
        tapTokens[kid] = age
    }

    fun close() {
        server.stop(0)
        System.clearProperty(PROPERTY)
    }

    private fun config(q: Map<String, String>): Pair<Int, JsonObject> {
        val clientId = q["client_id"]
        if (clientId.isNullOrEmpty()) return error(400, "invalid_client")
        return 200 to buildJsonObject { put("client_id", clientId) }
    }

    private fun identity(userId: String?): Pair<Int, JsonObject> {
        if (userId.isNullOrEmpty()) return error(400, "missing user_identifier")
        if (!users.containsKey(userId)) return 200 to buildJsonObject { put("verified", false) }
        return verified(userId)
    }

    /** A known TapTap token's real-name record becomes the user's record. */
    private fun verifyByTapToken(userId: String?, kid: String?): Pair<Int, JsonObject> {
        if (userId.isNullOrEmpty()) return error(400, "missing user_identifier")
        val age = tapTokens[kid ?: ""] ?: return error(401, "invalid_token")
        users[userId] = age
        return verified(userId)
    }

    private fun verified(userId: String): Pair<Int, JsonObject> {
        val token = UUID.randomUUID().toString()
        antiTokens[token] = userId
        return 200 to buildJsonObject {
            put("verified", true)
            put("anti_addiction_token", token)
        }
    }

    /** Adults play without limit; minors get an hour a day. */
    private fun antiConfig(userId: String?, token: String?): Pair<Int, JsonObject> {
        val owner = antiTokens[token ?: ""]
        if (owner == null || owner != userId) return error(401, "invalid_token")
        val adult = users.getValue(owner) >= 18
        return 200 to buildJsonObject {
            put("adult", adult)
            if (!adult) put("daily_play_minutes", 60)
        }
    }

    private fun error(status: Int, message: String) = status to buildJsonObject { put("error", message) }

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> Pair<Int, JsonObject>) {
        try {
            val (status, json) =
                if (exchange.requestMethod == "GET") handle(queries(exchange)) else error(405, "method not allowed")
            val body = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    private fun queries(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate { pair ->
            val (key, value) = pair.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        private const val PROPERTY = "tapsdk.api.url"

        @JvmStatic
        fun start(): ComplianceServer = ComplianceServer().also {
            it.server.start()
            System.setProperty(PROPERTY, "http://127.0.0.1:${it.server.address.port}")
        }
    }
}
