/*
 * Tests TapWebClock, which gives web pages the SDK's time. install adds a "TapSDKTime" JavaScript
 * interface and evaluates a script that sets tapTime; intercept serves the clock script for one
 * fixed path; injectIntoResponse puts a script tag for that path into HTML documents;
 * fetchInjectedDocument downloads a page itself and injects the tag. A local HttpServer covers
 * plain pages, redirects, gzip bodies and oversized pages.
 */
package com.taptap.sdk.kit.internal.time

import android.net.Uri
import android.webkit.*
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {
    /**
     * The exact tag that injection must place right after "<head>"; its src is the path that
     * intercept answers.
     */
    private val tag = "<script src=\"/__tapsdk_web_clock__.js\"></script>"

    @Test
    fun installAddsInterfaceOnceAndRunsClock() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val shadow = shadowOf(webView)
        // Read before install, so the tapTime in the evaluated script must fall between this
        // reading and one taken afterwards.
        val before = TapTime.currentTimeInMillis
        TapWebClock.install(webView)
        val first = shadow.getJavascriptInterface("TapSDKTime")
        // A second install must keep the first interface object rather than add another.
        TapWebClock.install(webView)
        assertTrue(first is TapTimeJavascriptInterface)
        assertSame(first, shadow.getJavascriptInterface("TapSDKTime"))
        // Takes the digits after "tapTime = " from the last script evaluated on the view.
        val tapTime = Regex("tapTime = (\\d+)").find(shadow.lastEvaluatedJavascript)!!.groupValues[1].toLong()
        assertTrue(tapTime in before..TapTime.currentTimeInMillis)
    }

    @Test
    fun interceptServesClockOnlyOnInjectableHttps() {
        // A query string after the clock path is still served.
        val js = TapWebClock.intercept("https://a.one.host.example/__tapsdk_web_clock__.js?v=1")!!
        assertEquals("application/javascript", js.mimeType)
        assertTrue(js.data.reader().readText().contains("var tapTime ="))
        // Each must give null: plain http, a host that only ends with the same text ("notone."
        // rather than a subdomain such as "a.one."), and the clock path under a subdirectory.
        listOf("http://one.host.example/__tapsdk_web_clock__.js", "https://notone.host.example/__tapsdk_web_clock__.js",
            "https://one.host.example/a/__tapsdk_web_clock__.js")
            .forEach { assertNull(it, TapWebClock.intercept(it)) }
    }

    /**
     * Fake request that differs only in whether it is for the main frame, which decides whether
     * injection happens.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://one.host.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun injectPutsTagAfterHeadOnce() {
        // Wraps the HTML as a text/html response, injects, and reads the resulting body back as
        // text.
        fun inject(html: String, mainFrame: Boolean = true) = TapWebClock.injectIntoResponse(request(mainFrame),
            WebResourceResponse("text/html", "utf-8", html.byteInputStream()))!!.data.reader().readText()
        val page = "<head><title>t</title></head>"
        val once = inject(page)
        assertEquals("<head>$tag<title>t</title></head>", once)
        // Injecting into an already injected page leaves it unchanged, so the tag is never added
        // twice; a subframe page is never changed.
        assertEquals(once, inject(once))
        assertEquals(page, inject(page, false))
    }

    @Test
    fun fetchInjectsBouncesAndDecodes() {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each context writes its headers, then sends the fixed body with its exact length.
        fun serve(path: String, code: Int, body: ByteArray, vararg headers: Pair<String, String>) =
            server.createContext(path) { ex ->
                headers.forEach { ex.responseHeaders.add(it.first, it.second) }
                ex.sendResponseHeaders(code, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        val page = "<html><head></head>hi</html>".toByteArray()
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(page) } }
        serve("/page", 200, page)
        // The redirect's cookie must reach the sink, and the result is a bounce page for the
        // absolute target rather than the followed page.
        serve("/moved", 302, page, "Location" to "/page", "Set-Cookie" to "b=2")
        serve("/gz", 200, gz.toByteArray(), "Content-Encoding" to "gzip")
        // "é" is two bytes in UTF-8, so MAX_HTML_BYTES / 2 copies plus the six bytes of "<html>"
        // end just over the limit.
        val big = ("<html>" + "é".repeat(TapWebClock.MAX_HTML_BYTES / 2)).toByteArray()
        serve("/big", 200, big, "Content-Type" to "text/html; charset=utf-8")
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val saved = mutableListOf<String>()
        val sink = object : TapWebClock.CookieSink {
            override fun getCookie(url: String): String? = null
            override fun saveFromResponse(url: String, setCookies: List<String>) { saved += setCookies }
        }
        val want = "<html><head>$tag</head>hi</html>"
        // Only URLs starting with base pass the third argument; the localhost URL at the end fails
        // it and gives null.
        fun fetch(url: String) = TapWebClock.fetchInjectedDocument(url, null, { it.startsWith(base) }, sink)
        try {
            assertEquals(want, fetch("$base/page")!!.html)
            assertEquals(TapWebClock.redirectBounceHtml("$base/page"), fetch("$base/moved")!!.html)
            assertEquals(listOf("b=2"), saved)
            val gzip = fetch("$base/gz")!!
            assertEquals(want, gzip.html)
            // The body was un-gzipped before injection, so the Content-Encoding header must be
            // dropped too.
            assertNull(gzip.header("Content-Encoding"))
            // An oversized page comes back with its bytes unchanged, and the charset from
            // Content-Type becomes the encoding "UTF-8".
            val oversized = fetch("$base/big")!!.toResponse()
            assertEquals("UTF-8", oversized.encoding)
            assertArrayEquals(big, oversized.data.readBytes())
            assertNull(fetch("http://localhost:${server.address.port}/page"))
        } finally {
            server.stop(0)
        }
    }
}
