// Stand-in for the shop's server (NOT the real one): small HTTP helpers — request, response,
// a method + path-regex router, and form / JSON / multipart body parsing.
package com.valrono.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8

/** One uploaded part of a multipart/form-data body. */
class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

/** An incoming request, already read. Header names are lower-case. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: ByteArray,
    /** Scheme, host and port the client used to reach us, e.g. "http://10.0.2.2:8089". */
    val site: String,
    val st: ShopState,
) {
    /** Capture groups of the matched route pattern. */
    var params: List<String> = emptyList()

    fun header(name: String): String? = headers[name.lowercase()]

    private val contentType: String get() = header("content-type").orEmpty().lowercase()

    /** Form fields (url-encoded body), or the top-level primitives of a JSON body. */
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> parseQuery(String(body, UTF_8))
            contentType.startsWith("application/json") -> json?.entrySet()
                ?.filter { it.value.isJsonPrimitive }
                ?.associate { it.key to it.value.asString }.orEmpty()
            contentType.startsWith("multipart/form-data") -> parts.filter { it.fileName == null }
                .associate { it.name to String(it.data, UTF_8) }
            else -> emptyMap()
        }
    }

    val json: JsonObject? by lazy {
        runCatching { JsonParser.parseString(String(body, UTF_8)).asJsonObject }.getOrNull()
    }

    val parts: List<Part> by lazy {
        if (contentType.startsWith("multipart/form-data")) parseMultipart(body, header("content-type")!!) else emptyList()
    }

    /** A body field, falling back to the query string (so GET links work for form steps too). */
    fun field(name: String): String? = form[name] ?: query[name]

    fun page(): Int = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1

    /** The bearer token, or null when the header is absent, blank or the literal "null". */
    fun bearer(): String? {
        val h = header("authorization")?.trim() ?: return null
        val t = if (h.startsWith("Bearer", ignoreCase = true)) h.substring(6).trim() else h
        return t.takeIf { it.isNotEmpty() && it != "null" }
    }
}

/** An outgoing response. */
class Res(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, body: Any?) =
            Res(status, "application/json; charset=utf-8", Json.gson.toJson(body).toByteArray(UTF_8))

        fun ok(body: Any?) = json(200, body)

        fun html(status: Int, html: String) = Res(status, "text/html; charset=utf-8", html.toByteArray(UTF_8))

        fun redirect(location: String) =
            Res(302, "text/plain; charset=utf-8", "Redirecting to $location".toByteArray(UTF_8), mapOf("Location" to location))
    }
}

/** Thrown by a handler to answer at once (errors, auth failures). */
class Halt(val res: Res) : RuntimeException(null, null, false, false)

fun halt(status: Int, message: String, extra: Map<String, Any?> = emptyMap()): Nothing =
    throw Halt(Res.json(status, linkedMapOf<String, Any?>("status" to false, "message" to message) + extra))

object Json {
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
}

/** Method + path-regex routes, tried in the order they were added. */
class Router {
    private class Route(val method: String, val regex: Regex, val handler: (Req) -> Res)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: (Req) -> Res) { routes += Route("GET", Regex(pattern), handler) }
    fun post(pattern: String, handler: (Req) -> Res) { routes += Route("POST", Regex(pattern), handler) }
    fun any(pattern: String, handler: (Req) -> Res) { get(pattern, handler); post(pattern, handler) }

    /** Runs the matching route; null when no pattern matches the path at all. */
    fun route(req: Req): Res? {
        val byPath = routes.mapNotNull { r -> r.regex.matchEntire(req.path)?.let { r to it } }
        if (byPath.isEmpty()) return null
        val (route, match) = byPath.firstOrNull { it.first.method == req.method }
            ?: return Res.json(405, mapOf("status" to false, "message" to "Method ${req.method} not allowed here."))
        req.params = match.groupValues.drop(1)
        return route.handler(req)
    }
}

fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = decode(if (i < 0) pair else pair.substring(0, i))
        val v = if (i < 0) "" else decode(pair.substring(i + 1))
        out.putIfAbsent(k, v)
    }
    return out
}

private fun decode(s: String) = runCatching { URLDecoder.decode(s, UTF_8) }.getOrDefault(s)

/** Encodes a query value with %20 for spaces (Android's Uri keeps '+' literally). */
fun enc(s: String): String = URLEncoder.encode(s, UTF_8).replace("+", "%20")

fun esc(s: String?): String = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    .replace("\"", "&quot;").replace("'", "&#39;")

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    var i = from
    val last = hay.size - needle.size
    outer@ while (i <= last) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) { i++; continue@outer }
        return i
    }
    return -1
}

fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
        ?: return emptyList()
    val delim = "--$boundary".toByteArray(ISO_8859_1)
    val nextDelim = "\r\n--$boundary".toByteArray(ISO_8859_1)
    val out = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0)
    if (pos < 0) return out
    pos += delim.size
    while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        if (body[pos] == '\r'.code.toByte()) pos += 2
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(ISO_8859_1), pos)
        if (headEnd < 0) break
        val head = String(body, pos, headEnd - pos, UTF_8)
        val dataStart = headEnd + 4
        val end = indexOf(body, nextDelim, dataStart)
        if (end < 0) break
        val disp = head.lines().firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
        val name = Regex("\\bname=\"([^\"]*)\"").find(disp)?.groupValues?.get(1).orEmpty()
        val file = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()
        out += Part(name, file, type, body.copyOfRange(dataStart, end))
        pos = end + nextDelim.size
    }
    return out
}
