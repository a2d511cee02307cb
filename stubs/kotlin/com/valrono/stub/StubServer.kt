// Stand-in for the shop's server (NOT the real one): a small local HTTP server, seeded from
// stubs/shop.json, that answers the app's API calls and web pages for tests and manual runs.
//
//   StubServer.start()           -> "http://127.0.0.1:PORT"  (once per JVM; later calls reuse it)
//   StubServer.state             -> the in-memory store (accounts, orders, tickets, ...)
//   mvn exec:java -Dexec.mainClass=com.valrono.stub.StubServer -Dexec.classpathScope=test
//
// System properties: stub.port (default 8089), stub.data (default stubs/shop.json, relative to
// the working directory).
package com.valrono.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubServer {

    private val router = Router().also { ApiRoutes.register(it); WebPages.register(it) }

    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null
    @Volatile private var url: String? = null
    @Volatile private var current: ShopState? = null

    /** The in-memory store. Loaded from the data file on first use. Lock it while changing it from a test. */
    @JvmStatic
    val state: ShopState
        get() = current ?: synchronized(this) { current ?: ShopState.load(dataFile()).also { current = it } }

    /** The data file: -Dstub.data, else stubs/shop.json under the working directory. */
    @JvmStatic
    fun dataFile(): File = ShopState.dataFile()

    /** Throws away every change and seeds the state again from the data file. */
    @JvmStatic
    fun reset(): ShopState = synchronized(this) { ShopState.load(dataFile()).also { current = it } }

    /** Starts the server once per JVM and returns its base URL; later calls return the same URL. */
    @JvmStatic
    @JvmOverloads
    fun start(port: Int = System.getProperty("stub.port", "8089").toInt()): String = synchronized(this) {
        url?.let { return it }
        state // load (and validate) the data before accepting requests
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it, s.address.port) }
        s.start()
        server = s
        executor = pool
        "http://127.0.0.1:${s.address.port}".also { url = it }
    }

    /** Stops the server (tests may call this at the end; start() works again afterwards). */
    @JvmStatic
    fun stop() = synchronized(this) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        url = null
    }

    /** Standalone run: serves until the process is killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        val base = start()
        println("Stand-in shop server (not the real one) on $base — data: ${dataFile().absolutePath}")
        println("API: $base/api/   Ctrl+C to stop.")
        CountDownLatch(1).await()
    }

    private fun handle(ex: HttpExchange, port: Int) {
        val res = try {
            val host = ex.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() } ?: "127.0.0.1:$port"
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            val body = ex.requestBody.use { it.readBytes() }
            val st = state
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), headers, body, "http://$host", st)
            synchronized(st) { dispatch(req, st) }
        } catch (h: Halt) {
            h.res
        } catch (e: Exception) {
            e.printStackTrace()
            Res.json(500, mapOf("status" to false, "message" to "Stub server error: ${e.message}"))
        }
        try {
            res.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", res.contentType)
            val empty = res.body.isEmpty() || ex.requestMethod.equals("HEAD", true)
            ex.sendResponseHeaders(res.status, if (empty) -1 else res.body.size.toLong())
            if (!empty) ex.responseBody.use { it.write(res.body) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(req: Req, st: ShopState): Res {
        if (req.path.startsWith("/api/") && st.maintenance.enabled) {
            return Res.json(503, linkedMapOf(
                "status" to false, "is_maintenance" to true, "message" to st.maintenance.message,
                "message_bn" to st.maintenance.messageBn, "end_time" to st.maintenance.endTime,
            ))
        }
        return try {
            router.route(req) ?: if (req.path.startsWith("/api/")) {
                Res.json(404, mapOf("status" to false, "message" to "Not found."))
            } else {
                Res.html(404, "<!doctype html><p>Not found (stand-in shop server).</p>")
            }
        } catch (h: Halt) {
            h.res
        }
    }
}
