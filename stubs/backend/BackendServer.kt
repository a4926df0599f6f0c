// Stand-in for the app's backend, which can't be had: a plain HTTP server on this machine with a small
// seed data set (seed.json) and in-memory state. It speaks the envelope of core/network/BackendResponse
// and the JSON shapes the app's mappers read. Started by stubs/backend/run.sh, or in-process by tests.
package com.talvedor.lushu.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A business failure: answered as the envelope {code, msg}; [http] is the HTTP status (200 unless noted). */
class Fail(val code: Int, msg: String, val http: Int = 200, val data: Any? = null) : RuntimeException(msg)

/** A reply that is not an envelope: raw bytes (images, PDFs, package files) or bare JSON. */
class Raw(val bytes: ByteArray, val type: String, val status: Int = 200)
class Bare(val json: JsonElement)

fun loginExpired() = Fail(10020, "登录已过期，请重新登录")
fun noEntitlement() = Fail(10033, "解锁后可查看完整内容")
fun notFound(what: String = "内容") = Fail(404, "${what}不存在或已下线")
fun badRequest(msg: String) = Fail(400, msg)

/** One request: path parameters, query, body (JSON or form, as one object), uploaded files, caller. */
class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, List<String>>,
    val body: JsonObject,
    val files: Map<String, ByteArray>,
    val token: String?,
) {
    val user: User? by lazy { token?.let { State.userByToken(it) } }
    fun user(): User = user ?: throw loginExpired()
    fun path(name: String): String = params.getValue(name)
    fun pathInt(name: String): Int = path(name).toIntOrNull() ?: throw badRequest("参数有误")
    fun pathLong(name: String): Long = path(name).toLongOrNull() ?: throw badRequest("参数有误")
    fun str(name: String): String? = query[name]?.firstOrNull() ?: body[name].text()
    fun int(name: String): Int? = str(name)?.trim()?.toDoubleOrNull()?.toInt()
    fun double(name: String): Double? = str(name)?.trim()?.toDoubleOrNull()
    fun page(default: Int = 1) = (int("page") ?: int("pageNum") ?: default).coerceAtLeast(1)
    fun limit(default: Int = 20) = (int("limit") ?: int("pageSize") ?: int("size") ?: default).coerceIn(1, 500)
    fun need(name: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少参数 $name")
}

fun JsonElement?.text(): String? = when (this) {
    null, JsonNull -> null
    is JsonPrimitive -> contentOrNull
    else -> toString()
}

/** Turns plain Kotlin values (maps, lists, strings, numbers, booleans, null) into JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to j(it.second) })

/** The page object the app's list mappers read (several key spellings of the same numbers). */
fun <T> page(items: List<T>, page: Int, limit: Int, map: (T) -> Any?): JsonObject {
    val total = items.size
    val pages = maxOf(1, (total + limit - 1) / limit)
    return obj(
        "list" to items.drop((page - 1) * limit).take(limit).map(map),
        "total" to total, "totalCount" to total,
        "page" to page, "currPage" to page, "currentPage" to page, "limit" to limit, "pageSize" to limit,
        "totalPage" to pages, "totalPages" to pages, "hasMore" to (page * limit < total),
    )
}

private class Handler(val method: String, val parts: List<String>, val run: (Call) -> Any?)

object BackendServer {
    private val handlers = mutableListOf<Handler>()
    private var server: HttpServer? = null
    private var secure: HttpsServer? = null
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Registers [run] for [method] and a path under /lx-api/ whose {name} segments are parameters. */
    fun on(method: String, path: String, run: (Call) -> Any?) {
        handlers += Handler(method, path.trim('/').split('/'), run)
    }

    /**
     * Starts the server on [port] (0 picks a free one) on daemon threads and returns the bound port.
     * A server already running in this JVM is reused, so every test points at the one the app's
     * AppConfig read; [reset] gives a test fresh state.
     */
    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        State.load(seedFile())
        if (handlers.isEmpty()) registerAll()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        // The same answers over https on a free port, for the addresses the app takes only as https.
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(Tls.context())
        https.executor = http.executor
        https.createContext("/") { exchange -> serve(exchange) }
        https.start()
        secure = https
        return http.address.port
    }

    /** Where the http side answers: the app loads its images from /lx-images/ here (IMAGE_BASE_URL). */
    val httpBase: String get() = "http://localhost:${server!!.address.port}"

    /** Where the https side answers: the map's tiles and preview are addressed here. */
    val httpsBase: String get() = "https://localhost:${secure!!.address.port}"

    /** Test code only: makes the account with [phone] a member (the stand-in never sells membership). */
    fun grantMembership(phone: String) = synchronized(State) { State.grantMembership(phone) }

    /** Test code only: marks a stand-in WeChat payment paid and fulfils it (the stand-in never takes one). */
    fun markPaid(outOrderNo: String) = synchronized(State) { Commerce.markPaid(outOrderNo) }

    /** Test code only: false stands for a phone without any network, whose every call fails as its connection drops. */
    @Volatile var reachable = true

    /** Drops everything users created and reads the seed data again. */
    fun reset() = State.load(seedFile())

    private fun seedFile(): File {
        val candidates = listOfNotNull(
            System.getProperty("ptls.backend.seed"),
            "stubs/backend/seed.json",
            "seed.json",
        ).map(::File)
        return candidates.firstOrNull { it.isFile } ?: error("seed.json not found (set -Dptls.backend.seed)")
    }

    private fun registerAll() {
        registerAccount()
        registerRoutes()
        registerContent()
        registerTripPlans()
        registerTrip40()
        Commerce.register()
        Benefits.register()
    }

    private fun serve(exchange: HttpExchange) {
        if (!reachable) return exchange.close()
        val path = exchange.requestURI.rawPath
        val reply: Any? = try {
            when {
                path.startsWith("/lx-images/") -> Images.serve(URLDecoder.decode(path.removePrefix("/lx-images/"), "UTF-8"))
                path.startsWith("/lx-api/images/") -> Images.serve(URLDecoder.decode(path.removePrefix("/lx-api/images/"), "UTF-8"))
                path.startsWith("/lx-api/") -> dispatch(exchange, path.removePrefix("/lx-api/"))
                path.startsWith("/web/") -> dispatch(exchange, path.removePrefix("/"))
                else -> Fail(404, "没有这个接口", 404)
            }
        } catch (fail: Fail) {
            fail
        } catch (error: Exception) {
            System.err.println("[backend] ${exchange.requestMethod} $path failed: $error")
            Fail(500, "系统有点忙，请稍后再试", 500)
        }
        val (status, type, bytes) = when (reply) {
            is Raw -> Triple(reply.status, reply.type, reply.bytes)
            is Bare -> Triple(200, JSON_TYPE, reply.json.toString().toByteArray())
            is Fail -> Triple(reply.http, JSON_TYPE, obj("code" to reply.code, "msg" to reply.message, "data" to reply.data).toString().toByteArray())
            else -> Triple(200, JSON_TYPE, obj("code" to 0, "msg" to "success", "data" to reply).toString().toByteArray())
        }
        println("[backend] ${exchange.requestMethod} ${exchange.requestURI} -> $status${(reply as? Fail)?.let { " code ${it.code}" }.orEmpty()}")
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", bytes.size.toString())
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange, path: String): Any? {
        val method = exchange.requestMethod.let { if (it == "HEAD") "GET" else it }
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val matching = handlers.mapNotNull { handler ->
            if (handler.parts.size != segments.size) return@mapNotNull null
            val params = mutableMapOf<String, String>()
            val matches = handler.parts.indices.all { i ->
                val part = handler.parts[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (matches) handler to params else null
        }
        if (matching.isEmpty()) throw Fail(404, "没有这个接口", 404)
        // A literal segment beats a parameter, so "trip-plans/page" never lands on "trip-plans/{id}".
        val (handler, params) = matching.filter { it.first.method == method }
            .maxByOrNull { (h, _) -> h.parts.count { !it.startsWith("{") } } ?: throw Fail(405, "请求方式不对", 405)
        val call = readCall(exchange, method, params)
        return synchronized(State) { handler.run(call) }
    }

    private fun readCall(exchange: HttpExchange, method: String, params: Map<String, String>): Call {
        val query = mutableMapOf<String, MutableList<String>>()
        fun addPairs(raw: String?, into: MutableMap<String, MutableList<String>>) =
            raw?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
                val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                into.getOrPut(key) { mutableListOf() } += URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
        addPairs(exchange.requestURI.rawQuery, query)
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val files = mutableMapOf<String, ByteArray>()
        val body: JsonObject = when {
            bytes.isEmpty() -> JsonObject(emptyMap())
            type.contains("json") -> runCatching { json.parseToJsonElement(String(bytes)) as? JsonObject }.getOrNull()
                ?: throw badRequest("请求内容格式不对")
            type.contains("x-www-form-urlencoded") -> mutableMapOf<String, MutableList<String>>().also { addPairs(String(bytes), it) }
                .let { form -> JsonObject(form.mapValues { JsonPrimitive(it.value.last()) }) }
            type.contains("multipart/form-data") -> Multipart.parse(bytes, type.substringAfter("boundary=").trim('"'), files)
            else -> JsonObject(emptyMap())
        }
        val token = exchange.requestHeaders.getFirst("token")?.takeIf { it.isNotBlank() }
            ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotBlank() }
        return Call(method, params, query, body, files, token)
    }

    private const val JSON_TYPE = "application/json; charset=utf-8"
}

/** Splits a multipart/form-data body: file parts go into [files], text parts into the returned object. */
private object Multipart {
    fun parse(bytes: ByteArray, boundary: String, files: MutableMap<String, ByteArray>): JsonObject {
        val text = String(bytes, Charsets.ISO_8859_1)
        val fields = mutableMapOf<String, JsonElement>()
        text.split("--$boundary").forEach { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@forEach
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@forEach
            if (headers.contains("filename=")) files[name] = content.toByteArray(Charsets.ISO_8859_1)
            else fields[name] = JsonPrimitive(String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        }
        return JsonObject(fields)
    }
}

/** `run.sh [port]` ends here: starts the server and prints where it listens. */
fun main(args: Array<String>) {
    val port = BackendServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("[backend] listening on http://localhost:$port (set -Dptls.backend=http://localhost:$port for the app), map tiles on ${BackendServer.httpsBase}")
    Thread.currentThread().join()
}
