/*
 * Gives pages in an Android WebView a replaced JavaScript Date whose time starts from
 * TapTime.getCurrentTimeInMillis() and resyncs from the native object registered under
 * JS_INTERFACE_NAME. The patch reaches a page in one of three ways: it is evaluated directly
 * (inject), served at CLOCK_JS_PATH (intercept), or linked by a script tag spliced into main-frame
 * HTML. That HTML is either a response the caller already holds or a document refetched here over
 * HttpURLConnection. Only https URLs on the listed host suffixes qualify. Bodies over
 * MAX_HTML_BYTES, undecodable bodies and non-HTML bodies pass through byte-for-byte, and redirects
 * become a bounce page so the WebView follows them itself.
 */
package com.taptap.sdk.kit.internal.time

import android.support.annotation.RestrictTo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

/**
 * Holds no per-page state; the only mutable field is javascriptInterfaceInstalled, which is
 * wrapped in a synchronized map.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object TapWebClock {
    /**
     * The injected script tag points at this path and the intercept methods answer it; a request
     * is recognised by this exact path on an injectable host, whatever its query string.
     */
    const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"
    /**
     * Global name under which the page sees the native object; the patch script calls its now()
     * method when present.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Both timeouts bound the refetch, so a slow server makes fetchInjectedDocument throw and fall
     * back instead of stalling the load.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * Upper bound on bytes buffered for rewriting (2 MiB); a body larger than this is streamed
     * through unchanged.
     */
    const val MAX_HTML_BYTES = 2 * 1024 * 1024

    /**
     * Records, per WebView, whether addJavascriptInterface succeeded; weak keys let discarded
     * WebViews be collected, and the synchronized wrapper guards concurrent access.
     */
    private val javascriptInterfaceInstalled =
        Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())

    /**
     * A host qualifies when it equals one of these suffixes or ends with a dot followed by one, so
     * a different name that merely ends in the same characters does not match.
     */
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "one.host.example",
        "two.host.example",
        "three.host.example",
        "four.host.example",
        "five.host.example",
        "six.host.example",
        "seven.host.example",
        "eight.host.example",
    )

    /**
     * The src is root-relative, so the browser requests CLOCK_JS_PATH on the document's own
     * origin, which shouldServeClockScript then accepts.
     */
    private const val CLOCK_SCRIPT_TAG = "<script src=\"$CLOCK_JS_PATH\"></script>"
    /**
     * Statuses that fetchInjectedDocument turns into a bounce page, since its connections never
     * follow redirects on their own.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    /**
     * Registers the native interface at most once per WebView, then evaluates the patch in
     * whatever page is currently loaded; a null WebView is ignored.
     */
    @JvmStatic
    fun install(webView: WebView?) {
        if (webView == null) return
        addJavascriptInterface(webView)
        inject(webView)
    }

    /**
     * Adds the interface before navigating so the first page can already reach it, then hands the
     * URL to the caller's loadUrl with a copy of the headers; a null or blank url does nothing,
     * and the caller's map is not modified.
     */
    @JvmOverloads
    @JvmStatic
    @Suppress("DEPRECATION")
    fun load(
        webView: WebView?,
        url: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String?, Map<String, String>) -> Unit,
    ) {
        if (url.isNullOrBlank()) return
        val requestHeaders = LinkedHashMap(headers)
        if (webView != null) {
            addJavascriptInterface(webView)
            try {
                // Copies the WebView's own User-Agent into the headers unless a User-Agent key in
                // any casing is already present, so caller values win; a failure reading settings
                // is swallowed and the load still proceeds.
                val userAgent = webView.settings.userAgentString
                if (!userAgent.isNullOrBlank()) {
                    val hasUserAgent = requestHeaders.keys.any { it.equals("User-Agent", ignoreCase = true) }
                    if (!hasUserAgent) {
                        requestHeaders["User-Agent"] = userAgent
                    }
                }
            } catch (_: RuntimeException) {
            }
        }
        loadUrl(url, requestHeaders)
    }

    /**
     * Runs the patch script in the current page without waiting for a result; evaluation failures
     * are ignored.
     */
    @JvmStatic
    fun inject(webView: WebView?) {
        if (webView == null) return
        try {
            webView.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Every intercept overload reduces to clockScriptResponse and returns null for all other URLs,
     * so the WebView loads those normally.
     */
    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? =
        clockScriptResponse(url)

    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? =
        intercept(null, request)

    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        clockScriptResponse(request?.url?.toString())

    @JvmStatic
    fun intercept(
        view: WebView?,
        url: String?,
    ): WebResourceResponse? =
        clockScriptResponse(url)

    /**
     * Refetches a qualifying main-frame GET here and returns the injected page; null tells the
     * WebView to load the request as usual, which also happens when the fetch fails or a redirect
     * has no usable target.
     */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) {
            return null
        }
        // The WebView's request headers are forwarded, but openDocumentConnection drops any Cookie
        // and Accept-Encoding among them.
        val requestHeaders = request?.requestHeaders ?: emptyMap()
        if (url == null) return null
        return fetchInjectedDocument(url, requestHeaders)?.toResponse()
    }

    /**
     * Rewrites a response the caller obtained elsewhere. It returns the original object untouched
     * when the request does not qualify, the MIME type is not HTML, or there is no body; otherwise
     * it returns a copy with a new body stream.
     */
    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ): WebResourceResponse? {
        val original = response ?: return null
        if (!shouldRewriteDocument(request?.url?.toString(), request?.isForMainFrame == true, request?.method)) return original
        val mimeType = original.mimeType.orEmpty()
        if (!isHtmlMime(mimeType)) return original
        val stream = original.data ?: return original

        val output = ByteArrayOutputStream()
        return try {
            // output is passed in so the bytes already read are still reachable
            // from the catch below.
            val read = readAtMost(stream, MAX_HTML_BYTES, output)
            // An over-limit body is replayed as the captured bytes plus overflow, followed by the
            // unread rest, so nothing is lost or duplicated.
            if (!read.complete) {
                copyResponse(original, replayUnread(read, stream))
            } else {
                // With no resolvable charset the buffered bytes are returned unchanged, avoiding a
                // guessed decode and re-encode.
                val charset = resolveHtmlCharset(original.encoding, mimeType, read.bytes)
                val response = if (charset == null) {
                    copyResponse(original, ByteArrayInputStream(read.bytes))
                } else {
                    val html = injectIntoHtml(String(read.bytes, charset))
                    copyResponse(original, ByteArrayInputStream(html.toByteArray(charset)))
                }
                // The whole body is buffered, so the original stream is done with.
                stream.close()
                response
            }
        } catch (_: Exception) {
            // Whatever was read before the failure is placed in front of the remaining stream, so
            // the page still receives its bytes in order.
            copyResponse(original, SequenceInputStream(ByteArrayInputStream(output.toByteArray()), stream))
        }
    }

    /**
     * Builds a fresh script on each request, so the embedded starting time is current, and
     * no-store keeps the WebView from reusing an older copy.
     */
    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        if (!shouldServeClockScript(url)) return null
        val body = webClockPatchScript().toByteArray(StandardCharsets.UTF_8)
        return webResponse(
            mimeType = "application/javascript",
            encoding = "utf-8",
            status = 200,
            reason = "OK",
            headers = mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            data = ByteArrayInputStream(body),
        )
    }

    @Suppress("DEPRECATION")
    private fun addJavascriptInterface(webView: WebView) {
        // put returns the previous value: true means an earlier registration succeeded, while null
        // or false (a failed attempt) falls through and tries again.
        if (javascriptInterfaceInstalled.put(webView, true) == true) return
        try {
            webView.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (_: RuntimeException) {
            javascriptInterfaceInstalled[webView] = false
        }
    }

    private fun jsStringLiteral(value: String): String {
        val sb = StringBuilder()
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '\"' -> sb.append("\\\"")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                '<' -> sb.append("\\u003c")
                '>' -> sb.append("\\u003e")
                '&' -> sb.append("\\u0026")
                else -> {
                    if (ch.code < 0x20) {
                        sb.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        sb.append(ch)
                    }
                }
            }
        }
        return "\"" + sb.toString() + "\""
    }

    /**
     * Accepts only https URLs whose lower-cased host is a listed suffix or a subdomain of one;
     * null, blank, unparsable and hostless URLs give false.
     */
    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            if (uri.scheme?.lowercase(Locale.US) != "https") return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { suffix -> host == suffix || host.endsWith(".$suffix") }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Compares only the decoded path, so query strings and fragments are ignored, and any host
     * passes this check on its own.
     */
    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Requires both the clock path and an injectable https host.
     */
    internal fun shouldServeClockScript(url: String?): Boolean =
        isClockScriptUrl(url) && isInjectableDocumentUrl(url)

    /**
     * Only main-frame GETs are rewritten; a null or empty method counts as GET.
     */
    internal fun shouldRewriteDocument(url: String?, isForMainFrame: Boolean, method: String?): Boolean =
        isForMainFrame && isGet(method) && isInjectableDocumentUrl(url)

    private fun isGet(method: String?): Boolean = method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)

    /**
     * Uses substring matching, so parameters such as "; charset=utf-8" and letter case do not
     * matter.
     */
    private fun isHtmlMime(mime: String?): Boolean {
        val normalized = mime?.lowercase(Locale.US) ?: return false
        return normalized.contains("text/html") || normalized.contains("application/xhtml")
    }

    /**
     * A permissive scanner for the structure around `head` and `html`; its only
     * job is finding where a `<script src="clock.js">` tag should be inserted
     * into `head` (or into `html`), and whether that tag is already there. It
     * tracks tokenizer-level context rather than HTML validity: comments,
     * CDATA/bogus sections, literal/raw-text element bodies (`noscript`,
     * `style`, `script`, `title`, `textarea`), and quote-aware `>` termination
     * of declarations, processing instructions, and start tags.
     */
    private fun scanHtml(html: String): HtmlScan {
        // headTagEnd and htmlTagEnd hold the index just past the first <head> or <html> start
        // tag's '>', or -1 while none has been seen.
        var i = 0
        val length = html.length
        var headTagEnd = -1
        var htmlTagEnd = -1
        var alreadyInjected = false

        while (i < length) {
            if (html[i] != '<') {
                i++
                continue
            }
            when {
                // An unterminated comment, CDATA section or declaration consumes the rest of the
                // input.
                html.startsWith("<!--", i) -> {
                    val end = html.indexOf("-->", i + 4)
                    i = if (end < 0) length else end + 3
                }
                html.startsWith("<![CDATA[", i, ignoreCase = true) -> {
                    val end = html.indexOf("]]>", i + 9)
                    i = if (end < 0) length else end + 3
                }
                html.startsWith("<!", i) || html.startsWith("<?", i) -> {
                    val end = findTagClose(html, i + 2)
                    i = if (end < 0) length else end + 1
                }
                else -> {
                    var p = i + 1
                    // End tags are parsed only to be skipped; no position is recorded for them.
                    val isEndTag = p < length && html[p] == '/'
                    if (isEndTag) p++
                    val nameStart = p
                    p = skipTagName(html, p)
                    if (p == nameStart) {
                        // Not a tag (e.g. a stray `<` in text); keep scanning.
                        i++
                        continue
                    }
                    val name = html.substring(nameStart, p).lowercase(Locale.US)
                    val close = findTagClose(html, p)
                    // A tag with no closing '>' ends the scan, keeping whatever was found before
                    // it.
                    if (close < 0) break
                    val contentStart = close + 1
                    if (!isEndTag) {
                        // A trailing `/` before a *quoted-attribute-aware* close
                        // means self-closing; start tags only.
                        val selfClosing = close > i && html[close - 1] == '/'
                        when (name) {
                            "head" -> if (headTagEnd < 0) headTagEnd = contentStart
                            "html" -> if (htmlTagEnd < 0) htmlTagEnd = contentStart
                            "script" -> {
                                // Checked before the body is skipped, so a self-closing or empty
                                // clock tag is still detected.
                                if (scriptSrcIsClock(html, p, close)) alreadyInjected = true
                                if (!selfClosing) {
                                    // Script bodies are skipped as raw text, so a "<head>" inside
                                    // a string literal is not taken for the tag.
                                    i = skipRawTextEnd(html, contentStart, "script")
                                    continue
                                }
                            }
                            "textarea", "style", "title", "noscript" -> if (!selfClosing) {
                                // These contents are literal text, not markup.
                                i = skipRawTextEnd(html, contentStart, name)
                                continue
                            }
                        }
                    }
                    // Other tags, including end tags, resume right after their '>', so attribute
                    // text is never rescanned as markup.
                    i = contentStart
                }
            }
        }
        return HtmlScan(headTagEnd, htmlTagEnd, alreadyInjected)
    }

    /**
     * Returns the index after a run of letters, digits, '-' and ':'; returning from unchanged
     * tells scanHtml that '<' did not start a tag.
     */
    private fun skipTagName(html: String, from: Int): Int {
        var p = from
        while (p < html.length) {
            val ch = html[p]
            if (!ch.isLetterOrDigit() && ch != '-' && ch != ':') break
            p++
        }
        return p
    }

    /** Index of the first `>` past [from] that is outside of a quoted attribute value. */
    private fun findTagClose(html: String, from: Int): Int {
        var i = from
        var quote: Char? = null
        while (i < html.length) {
            val ch = html[i]
            if (quote != null) {
                // Inside quotes only the same quote character ends the value, so for <a
                // title="x>y"> the inner '>' is skipped and the last one is returned.
                if (ch == quote) quote = null
            } else {
                when (ch) {
                    '"', '\'' -> quote = ch
                    '>' -> return i
                }
            }
            i++
        }
        return -1
    }

    /** The index just past `</name ...>` for a raw-text element starting at [from], or end of input. */
    private fun skipRawTextEnd(html: String, from: Int, name: String): Int {
        // The search ignores case, so </SCRIPT> ends a script body; with no terminator the rest of
        // the document counts as raw text.
        val closeTag = "</$name"
        var i = from
        while (true) {
            val idx = html.indexOf(closeTag, i, ignoreCase = true)
            if (idx < 0) return html.length
            // The terminator is `</name` followed (possibly after whitespace and
            // ignored garbage) by `>`; anything that merely shares the prefix,
            // such as `</styles` or `</script2`, is not it.
            val after = idx + closeTag.length
            // Input ending right after the prefix also matches; findTagClose then returns -1 and
            // the scan ends at html.length.
            if (after >= html.length || html[after] == '>' || html[after].isWhitespace()) {
                val close = findTagClose(html, after)
                return if (close < 0) html.length else close + 1
            }
            i = after
        }
    }

    /**
     * Searches only the attribute text between the tag name and '>' and uses the first src match;
     * the three groups cover double-quoted, single-quoted and bare values.
     */
    private fun scriptSrcIsClock(html: String, from: Int, to: Int): Boolean {
        if (from >= to) return false
        val attributes = html.substring(from, to)
        val match = SRC_ATTR.find(attributes) ?: return false
        val value = match.groupValues[1].ifEmpty {
            match.groupValues[2].ifEmpty { match.groupValues[3] }
        }
        return clockSrcPath(value) == CLOCK_JS_PATH
    }

    // Relative src values are resolved against a placeholder host to get their path.
    private fun clockSrcPath(src: String): String? {
        // A bare "__tapsdk_web_clock__.js" resolves to the path "/__tapsdk_web_clock__.js", and
        // "/__tapsdk_web_clock__.js?v=2" loses its query, so both count as already injected.
        val value = src.trim()
        if (value.isEmpty()) return null
        return try {
            val uri = if (
                value.startsWith("http://") || value.startsWith("https://") || value.startsWith("/")
            ) {
                URI(value)
            } else {
                URI("https://local.invalid/$value")
            }
            uri.path
        } catch (_: Exception) {
            // Not a parseable URI: strip query and fragment by hand.
            value.substringBefore('?').substringBefore('#')
        }
    }

    private val SRC_ATTR = Regex(
        "src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Returns the input unchanged when a clock tag is already present, so repeated calls add at
     * most one tag. Otherwise the tag goes after <head>, else after <html>, else at offset 0; for
     * "<html><head><title>x</title>" the insert point is 12, just after "<head>".
     */
    internal fun injectIntoHtml(html: String): String {
        val scan = scanHtml(html)
        if (scan.alreadyInjected) return html
        val insertAt = when {
            scan.headTagEnd >= 0 -> scan.headTagEnd
            scan.htmlTagEnd >= 0 -> scan.htmlTagEnd
            else -> 0
        }
        return html.substring(0, insertAt) + CLOCK_SCRIPT_TAG + html.substring(insertAt)
    }

    /**
     * Hop-by-hop and length headers describe the original transfer, and cookies were already
     * handed to the CookieSink, so none of them are replayed; Content-Encoding is dropped only
     * when the caller asks.
     */
    private fun isSkippedResponseHeader(name: String, skipContentEncoding: Boolean): Boolean =
        when (name.lowercase(Locale.US)) {
            "content-length", "connection", "transfer-encoding", "keep-alive",
            "proxy-connection", "set-cookie", "set-cookie2" -> true
            "content-encoding" -> skipContentEncoding
            else -> false
        }

    /**
     * How, and whether, the body of a downstream response may be re-streamed as
     * the page bytes. Only identity, gzip and x-gzip are ever decoded, and
     * anything else is handed through to the WebView untouched.
     */
    enum class ContentEncodingAction { IDENTITY, DECODE_GZIP, PASSTHROUGH }

    /**
     * Examples: null or "identity" gives IDENTITY; "gzip" or " X-Gzip " gives DECODE_GZIP; "gzip,
     * br" or "br" gives PASSTHROUGH.
     */
    internal fun contentEncodingAction(contentEncoding: String?): ContentEncodingAction {
        val tokens = contentEncoding?.split(",")
            ?.map { it.trim().lowercase(Locale.US) }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        // Only a single gzip coding is decoded; stacked or unknown codings pass through.
        if (tokens.isEmpty() || tokens.all { it == "identity" }) return ContentEncodingAction.IDENTITY
        return when (tokens.singleOrNull()) {
            "gzip", "x-gzip" -> ContentEncodingAction.DECODE_GZIP
            else -> ContentEncodingAction.PASSTHROUGH
        }
    }

    /**
     * A null stream stays null so the caller can substitute an empty body; GZIPInputStream reads
     * the gzip header when constructed, so a malformed body throws here and fetchInjectedDocument
     * returns null.
     */
    private fun decodeContent(stream: InputStream?, action: ContentEncodingAction): InputStream? {
        if (stream == null) return null
        return if (action == ContentEncodingAction.DECODE_GZIP) GZIPInputStream(stream) else stream
    }

    /**
     * The first alternative captures a charset attribute inside a meta tag; the second captures
     * charset= from a later content value when http-equiv names content-type.
     */
    private val META_CHARSET = Regex(
        "<meta\\b[^>]*?(?:charset\\s*=\\s*[\"']?([A-Za-z0-9._-]+)" +
            "|http-equiv\\s*=\\s*[\"']?content-type[\"'][^>]*charset=([A-Za-z0-9._-]+))",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /**
     * Recognises the UTF-8, UTF-16BE and UTF-16LE byte order marks; shorter or unmarked input
     * gives null.
     */
    private fun charsetFromBom(bytes: ByteArray): Charset? = when {
        bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
            StandardCharsets.UTF_8
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            StandardCharsets.UTF_16BE
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            StandardCharsets.UTF_16LE
        else -> null
    }

    /**
     * Uses the first charset parameter with surrounding quotes removed, so "text/html;
     * charset='ISO-8859-1'" yields ISO-8859-1; an unknown name gives null.
     */
    private fun charsetFromContentType(contentType: String?): Charset? {
        contentType ?: return null
        for (param in contentType.split(";")) {
            val p = param.trim()
            if (p.startsWith("charset=", ignoreCase = true)) {
                return charsetFromName(
                    p.substringAfter("=").trim().removeSurrounding("\"").removeSurrounding("'"),
                )
            }
        }
        return null
    }

    /**
     * Decodes up to 4096 bytes as ISO-8859-1, which maps each byte to exactly one char, so the
     * ASCII meta pattern matches whatever the real encoding is.
     */
    private fun charsetFromMeta(bytes: ByteArray): Charset? {
        val head = String(bytes, 0, minOf(bytes.size, 4096), StandardCharsets.ISO_8859_1)
        val match = META_CHARSET.find(head) ?: return null
        return charsetFromName(match.groupValues[1].ifEmpty { match.groupValues[2] })
    }

    /**
     * Unsupported or malformed names return null instead of throwing, letting callers move on to
     * the next source.
     */
    private fun charsetFromName(name: String?): Charset? {
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return null
        return try {
            Charset.forName(n)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * REPORT makes malformed or unmappable sequences throw instead of being replaced, which turns
     * the decode of the whole buffer into a validity check.
     */
    private fun isValidUtf8(bytes: ByteArray): Boolean {
        return try {
            val decoder = StandardCharsets.UTF_8.newDecoder()
            decoder.onMalformedInput(CodingErrorAction.REPORT)
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(bytes))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Resolves how an HTML body should be decoded, in precedence order:
     * declared encoding, Content-Type charset, BOM, `<meta>`, then UTF-8 for
     * valid UTF-8 that looks like HTML, otherwise null.
     */
    internal fun resolveHtmlCharset(
        declaredCharset: String?,
        contentType: String?,
        bytes: ByteArray,
    ): Charset? {
        // injectIntoResponse passes the response's declared encoding here, while
        // fetchInjectedDocument and buildDocument pass null, so for them precedence starts at
        // Content-Type.
        charsetFromName(declaredCharset)?.let { return it }
        charsetFromContentType(contentType)?.let { return it }
        charsetFromBom(bytes)?.let { return it }
        charsetFromMeta(bytes)?.let { return it }
        // Undeclared bytes are only treated as UTF-8 when they are valid UTF-8 and look like HTML.
        if (isValidUtf8(bytes) && looksLikeHtml(bytes, StandardCharsets.UTF_8)) return StandardCharsets.UTF_8
        return null
    }

    /**
     * Inspects only the first 256 bytes, after trimming leading whitespace and lower-casing, so a
     * page that starts with a comment or plain text fails.
     */
    private fun looksLikeHtml(bytes: ByteArray, charset: Charset): Boolean {
        val head = String(bytes, 0, minOf(bytes.size, 256), charset)
            .trimStart()
            .lowercase(Locale.US)
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head")
    }

    /**
     * bytes holds at most maxBytes; complete is true only when end of stream was reached within
     * the limit, and overflow holds whatever was read beyond it.
     */
    class BoundedRead(val bytes: ByteArray, val complete: Boolean, val overflow: ByteArray = ByteArray(0))

    /**
     * Writes into output as data arrives, so a caller that supplies it can recover a partial read
     * after an exception. With maxBytes 10 and a 25-byte source, one read asks for 11 bytes and
     * the loop stops with bytes of length 10, overflow of length 1 and complete false; a 10-byte
     * source ends on a -1 read with complete true.
     */
    internal fun readAtMost(source: InputStream, maxBytes: Int, output: ByteArrayOutputStream = ByteArrayOutputStream()): BoundedRead {
        val buffer = ByteArray(8 * 1024)
        while (output.size() <= maxBytes) {
            // Asking for at most maxBytes + 1 - size means a single byte past the limit proves
            // overflow without reading further.
            val toRead = minOf(buffer.size, maxBytes + 1 - output.size())
            val read = source.read(buffer, 0, toRead)
            if (read < 0) return BoundedRead(output.toByteArray(), complete = true)
            output.write(buffer, 0, read)
        }
        // More than maxBytes were read: keep the first maxBytes and return the rest as overflow.
        val all = output.toByteArray()
        /**
         * From an empty output the total is capped at maxBytes + 1, so overflow is normally a single
         * byte; it must be replayed or the body loses that byte.
         */
        return BoundedRead(all.copyOf(maxBytes), complete = false, overflow = all.copyOfRange(maxBytes, all.size))
    }

    /**
     * The returned stream yields exactly what reading source from the start would have yielded.
     */
    private fun replayUnread(read: BoundedRead, source: InputStream): InputStream {
        val captured = ByteArrayInputStream(read.bytes + read.overflow)
        return SequenceInputStream(captured, source)
    }

    /**
     * A fetched document, injected or passed through, ready to hand to the
     * WebView.
     */
    data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        /**
         * The full body stream of a passed-through response. Null for a fully
         * buffered document; [openBody] is the stream callers must read.
         */
        val data: InputStream? = null,
    ) {
        /**
         * Decodes body with the stored charset name, falling back to ISO-8859-1 when the name is
         * unknown; for a passed-through document only the buffered prefix is decoded.
         */
        val html: String
            get() = String(body, charsetFromName(charset) ?: StandardCharsets.ISO_8859_1)

        /**
         * Matches the name case-insensitively and returns the first match.
         */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * Without data each call makes a new stream over body; with data the same stream object is
         * returned every time, so it can be consumed only once.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        /**
         * Adds a Content-Type built from mime and charset only when the headers lack one in any
         * casing.
         */
        fun toResponse(): WebResourceResponse {
            val withContentType = LinkedHashMap(headers)
            if (withContentType.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                withContentType["Content-Type"] = "$mime; charset=$charset"
            }
            return webResponse(mime, charset, statusCode, reason, withContentType, openBody())
        }
    }

    /**
     * Compares scheme, lower-cased host and port with defaults filled in, so an https URL written
     * with and without :443 match; a missing host compares as empty.
     */
    internal fun isSameOrigin(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        return try {
            val a = URI(left)
            val b = URI(right)
            effectiveScheme(a) == effectiveScheme(b) &&
                (a.host ?: "").lowercase(Locale.US) == (b.host ?: "").lowercase(Locale.US) &&
                effectivePort(a) == effectivePort(b)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Resolves a `Location` header against the URL that produced it, returning
     * `null` unless the result is an absolute http(s) URL. Non-http(s) targets
     * (`javascript:`, `data:`, custom schemes) must never be re-emitted into the
     * bounce document.
     */
    internal fun resolveRedirect(current: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val base = try {
            URL(current)
        } catch (_: Exception) {
            return null
        }
        val target = try {
            URL(base, location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        // The scheme is read from the resolved string, so a Location carrying its own non-http
        // scheme yields null here.
        val scheme = target.substringBefore("://", "").lowercase(Locale.US)
        return if (scheme == "http" || scheme == "https") target else null
    }

    /** Two URLs fetch the same document when origin, path and query match; fragments never reach the server. */
    internal fun isSameDocumentUrl(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        // Identical strings match at once, even if they would not parse.
        if (left == right) return true
        return try {
            val a = URI(left)
            val b = URI(right)
            isSameOrigin(left, right) &&
                (a.path ?: "") == (b.path ?: "") &&
                (a.query ?: "") == (b.query ?: "")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; a null or blank value, or a blank type part,
     * gives "text/html".
     */
    private fun mimeOf(contentType: String?): String =
        contentType?.takeIf { it.isNotBlank() }?.split(";", limit = 2)?.get(0)?.trim()?.ifBlank { null } ?: "text/html"

    /**
     * Keeps the original MIME type, encoding, status and other headers, so only the body changes.
     */
    private fun copyResponse(response: WebResourceResponse, data: InputStream): WebResourceResponse =
        webResponse(
            mimeType = response.mimeType,
            encoding = response.encoding,
            status = response.statusCode,
            reason = response.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
            // The body may be rewritten, so the original length no longer holds.
            headers = response.responseHeaders?.filterKeys { !it.equals("Content-Length", ignoreCase = true) } ?: emptyMap(),
            data = data,
        )

    /**
     * Builds through the three-argument constructor and then sets status and headers; a blank MIME
     * type falls back to text/html.
     */
    @Suppress("DEPRECATION")
    private fun webResponse(
        mimeType: String?,
        encoding: String?,
        status: Int,
        reason: String,
        headers: Map<String, String>,
        data: InputStream,
    ): WebResourceResponse = WebResourceResponse(mimeType?.takeIf { it.isNotBlank() } ?: "text/html", encoding, data).also {
        it.setStatusCodeAndReasonPhrase(statusCodeForWebResourceResponse(status), reason.ifBlank { "OK" })
        it.responseHeaders = headers
    }

    /**
     * Examples: 302 gives 200, 42 is raised to 100, 700 is lowered to 599, and 404 stays 404.
     */
    internal fun statusCodeForWebResourceResponse(status: Int): Int {
        val normalized = status.coerceIn(100, 599)
        // Redirect codes are reported as 200.
        return if (normalized in 300..399) 200 else normalized
    }

    /**
     * Fetches [url] and returns it with the clock script injected (or passed
     * through), or null when the load must fall back to plain WebView
     * navigation.
     */
    internal fun fetchInjectedDocument(
        url: String,
        headers: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = { isInjectableDocumentUrl(it) },
        cookies: CookieSink = AndroidCookieSink,
    ): InjectedDocument? {
        // isAllowedUrl and cookies default to the host check and the shared cookie store, and
        // callers in this module can replace them.
        if (!isAllowedUrl(url)) return null
        val connection = try {
            openDocumentConnection(url, headers, cookies)
        } catch (_: Exception) {
            return null
        }
        // Stays true on every path except the pass-through return, so the finally block
        // disconnects unless the returned stream now owns the connection.
        var disconnect = true
        try {
            // Reading responseCode sends the request; cookies from every status, including
            // redirects and errors, are saved before the body is examined.
            val code = connection.responseCode
            cookies.saveFromResponse(url, setCookieValues(connection))

            // Because redirects are not followed here, a redirect becomes a page that sends the
            // WebView itself to the target; with no usable target the result is null.
            if (code in REDIRECT_CODES) {
                val target = resolveRedirect(url, connection.getHeaderField("Location"))
                return target?.let { bounceDocument(url, it) }
            }

            val contentType = connection.contentType
            val contentEncoding = connection.getHeaderField("Content-Encoding")
            val encodingAction = contentEncodingAction(contentEncoding)
            val rawStream = try {
                // Error statuses use errorStream, which may be null, and then inputStream; a throw
                // here yields an empty body instead of failing the fetch.
                if (code >= 400) connection.errorStream ?: connection.inputStream else connection.inputStream
            } catch (_: Exception) {
                null
            }
            // Bodies with a non-decodable content-encoding are passed through undecoded.
            val stream = decodeContent(rawStream, encodingAction) ?: ByteArrayInputStream(ByteArray(0))
            // When the body is decoded or was never encoded, a Content-Encoding header would
            // misdescribe the bytes, so it is dropped; pass-through keeps it so the WebView can
            // decode.
            val responseHeaders = copyResponseHeaders(connection, skipContentEncoding = encodingAction != ContentEncodingAction.PASSTHROUGH)
            // Fall back to a default reason phrase when the server sends none.
            val reasonPhrase = connection.responseMessage?.takeIf { it.isNotBlank() }
                ?: if (code in 200..299) "OK" else "Error"

            val read = readAtMost(stream, MAX_HTML_BYTES)
            if (!read.complete || encodingAction == ContentEncodingAction.PASSTHROUGH) {
                // Oversized or still-encoded bodies are passed through unmodified.
                // Ownership of the connection passes to the returned body stream.
                disconnect = false
                // body keeps the buffered prefix for charset detection and the html property,
                // while data replays that prefix followed by the rest of the stream.
                return InjectedDocument(
                    url = url,
                    body = read.bytes + read.overflow,
                    charset = (resolveHtmlCharset(null, contentType, read.bytes) ?: StandardCharsets.ISO_8859_1).name(),
                    mime = mimeOf(contentType),
                    headers = responseHeaders,
                    statusCode = statusCodeForWebResourceResponse(code),
                    reason = reasonPhrase,
                    data = replayUnread(read, DisconnectingInputStream(stream, connection)),
                )
            }
            // Only a fully buffered, decodable body reaches buildDocument, which chooses between
            // injection and pass-through.
            return buildDocument(
                url = url,
                status = statusCodeForWebResourceResponse(code),
                reason = reasonPhrase,
                contentType = contentType,
                bytes = read.bytes,
                complete = true,
                headers = responseHeaders,
            )
        } catch (_: Exception) {
            // Any failure after connecting, including gzip errors and read timeouts, makes the
            // load fall back to ordinary WebView navigation.
            return null
        } finally {
            if (disconnect) connection.disconnect()
        }
    }

    /**
     * Opens a GET connection for [url] with redirects disabled, the given
     * request headers and the stored cookies.
     */
    private fun openDocumentConnection(
        url: String,
        requestHeaders: Map<String, String>?,
        cookies: CookieSink,
    ): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false
        // Caller-supplied Accept-Encoding and Cookie are skipped, so the identity value below and
        // the CookieSink value are the only ones sent.
        requestHeaders?.forEach { (name, value) ->
            if (name.equals("Accept-Encoding", ignoreCase = true)) return@forEach
            if (name.equals("Cookie", ignoreCase = true)) return@forEach
            connection.setRequestProperty(name, value)
        }
        // Request an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // A null or blank cookie string sends no Cookie header at all.
        cookies.getCookie(url)?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("Cookie", it)
        }
        return connection
    }

    /**
     * Injects only a complete 2xx body with a known charset that is HTML either by MIME type or by
     * its opening bytes; error pages and other content keep their bytes.
     */
    private fun buildDocument(
        url: String,
        status: Int,
        reason: String,
        contentType: String?,
        bytes: ByteArray,
        complete: Boolean,
        headers: Map<String, String>,
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        val charset = resolveHtmlCharset(null, contentType, bytes)
        if (complete && status in 200..299 && charset != null &&
            (isHtmlMime(mime) || looksLikeHtml(bytes, charset))
        ) {
            // Re-encodes with the charset used for decoding, so any Content-Type that toResponse
            // adds names the encoding actually used.
            val body = injectIntoHtml(String(bytes, charset)).toByteArray(charset)
            return InjectedDocument(url, body, charset.name(), mime, headers, status, reason)
        }
        // Undecodable or truncated pages pass through byte-for-byte.
        return InjectedDocument(
            url = url,
            body = bytes,
            charset = (charset ?: charsetFromContentType(contentType) ?: charsetFromBom(bytes)
                ?: if (isValidUtf8(bytes)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1).name(),
            mime = mime,
            headers = headers,
            statusCode = status,
            reason = reason,
        )
    }

    /**
     * A minimal page that redirects to [target] through a refresh meta tag and
     * `location.replace`. The target is escaped for each context in which it is
     * interpolated.
     */
    internal fun redirectBounceHtml(target: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" +
            htmlAttribute(target) + "\"><script>location.replace(" + jsStringLiteral(target) +
            ");</script></head><body></body></html>"

    /**
     * Served with status 200 and no-store under the original URL, so the WebView renders it as
     * that document and does not cache the bounce.
     */
    private fun bounceDocument(current: String, target: String): InjectedDocument =
        InjectedDocument(
            url = current,
            body = redirectBounceHtml(target).toByteArray(StandardCharsets.UTF_8),
            charset = StandardCharsets.UTF_8.name(),
            mime = "text/html",
            headers = mapOf(
                "Content-Type" to "text/html; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            statusCode = 200,
            reason = "OK",
        )

    /**
     * '&' is replaced first so the entities added afterwards are not escaped twice.
     */
    private fun htmlAttribute(value: String): String =
        value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    /** The non-blank `Set-Cookie` header values of [connection]. */
    private fun setCookieValues(connection: HttpURLConnection): List<String> =
        (connection.headerFields ?: emptyMap())
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values.flatten()
            .filter { it.isNotBlank() }

    /**
     * Entries with a null or blank name and empty value lists are skipped; repeated headers are
     * joined with ", " into one entry.
     */
    private fun copyResponseHeaders(connection: HttpURLConnection, skipContentEncoding: Boolean): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        connection.headerFields?.forEach { (name, values) ->
            if (name.isNullOrBlank() || values.isNullOrEmpty()) return@forEach
            // Connection, length and cookie headers are dropped; Content-Encoding
            // only when skipContentEncoding is set.
            if (isSkippedResponseHeader(name, skipContentEncoding)) return@forEach
            headers[name] = values.joinToString(", ")
        }
        return headers
    }

    private fun effectiveScheme(uri: URI): String =
        uri.scheme?.lowercase(Locale.US) ?: ""

    /**
     * URI reports -1 when no port is written; http and https then map to 80 and 443, and other
     * schemes keep -1.
     */
    private fun effectivePort(uri: URI): Int =
        when (uri.port) {
            -1 -> when (effectiveScheme(uri)) {
                "https" -> 443
                "http" -> 80
                else -> -1
            }

            else -> uri.port
        }

    /**
     * getCookie supplies the Cookie request header for a URL; saveFromResponse receives that URL's
     * raw Set-Cookie values.
     */
    interface CookieSink {
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    /** Disconnects [connection] when the stream is closed. */
    private class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection,
    ) : FilterInputStream(input) {
        /**
         * super.close closes the wrapped stream chain; the finally block disconnects even if that
         * throws.
         */
        override fun close() {
            try {
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Offsets point just past a start tag's '>', or are -1 when that tag was never found.
     */
    private data class HtmlScan(val headTagEnd: Int, val htmlTagEnd: Int, val alreadyInjected: Boolean)

    // Cookie store backed by the shared WebView CookieManager.
    object AndroidCookieSink : CookieSink {
        /**
         * Any failure, including one from CookieManager.getInstance, yields no cookie, and the
         * request goes out without one.
         */
        override fun getCookie(url: String): String? =
            try {
                CookieManager.getInstance().getCookie(url)
            } catch (_: Throwable) {
                null
            }

        /**
         * Each Set-Cookie value is stored against the request URL and flush then persists them;
         * any failure is dropped without a report.
         */
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            if (setCookies.isEmpty()) return
            try {
                val manager = CookieManager.getInstance()
                setCookies.forEach { manager.setCookie(url, it) }
                manager.flush()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * JavaScript that replaces `Date` with a clock starting at [tapTimeMillis]
     * and resynchronised from the native `TapSDKTime` interface when available.
     */
    internal fun webClockPatchScript(tapTimeMillis: Long = TapTime.getCurrentTimeInMillis()): String = """
            (function(){
              try {
                var tapTime = $tapTimeMillis;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()
}
