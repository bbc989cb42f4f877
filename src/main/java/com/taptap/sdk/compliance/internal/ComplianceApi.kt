/*
 * Sends the compliance server's GET requests on the IO dispatcher: the query is URL-encoded, the
 * headers are set, and the body is parsed with TapJson or thrown as a TapTapException carrying its
 * text.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * The compliance API; the system property tapsdk.api.url, when set, replaces the region's host.
 */
internal fun getApi() = ComplianceApi(System.getProperty("tapsdk.api.url") ?: "https://${TapSDKHost.apiHost}")

internal class ComplianceApi(private val baseUrl: String) {
    /**
     * The response's JSON, null for an empty body; an answer other than 2xx throws with its body.
     */
    suspend fun get(
        path: String,
        queries: Map<String, String>,
        headers: Map<String, String>,
    ): JsonElement? = withContext(Dispatchers.IO) {
        // Each key and value is encoded on its own, so user_identifier to "a b" becomes
        // user_identifier=a+b.
        val query = queries.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val connection = URL("$baseUrl$path?$query").openConnection() as HttpURLConnection
        try {
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // Reading responseCode sends the request, so the headers must be set before this line.
            val ok = connection.responseCode in 200..299
            // A non-2xx answer carries its text in errorStream, which can be null; both cases fall
            // back to an empty body.
            val body = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw TapTapException("HTTP ${connection.responseCode} $path: $body")
            if (body.isBlank()) null else TapJson.json.parseToJsonElement(body)
        } finally {
            // Running in finally, this also covers the throw for a failed status.
            connection.disconnect()
        }
    }
}
