/*
 * Starts the stand-ins for the three servers the app talks to, in this process, on 127.0.0.1
 * (ephemeral ports): the panel (Panel.kt), the IPTV server (Iptv.kt) and TMDb (TmdbApi.kt), each
 * answering from its file in stubs/data/. It then points the app at them through the system
 * properties wioska.panel and wioska.key (read by Sx) and wioska.tmdb (read by Tmdb).
 * Also holds the small HTTP helpers the three share.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Stubs {
    lateinit var panel: Panel
        private set
    lateinit var iptvUrl: String
        private set
    lateinit var tmdbUrl: String
        private set

    @Synchronized
    fun start() {
        if (!::panel.isInitialized) serve()
        System.setProperty("wioska.panel", panel.base)
        System.setProperty("wioska.key", panel.key)
        System.setProperty("wioska.tmdb", tmdbUrl)
    }

    private fun serve() {
        val p = server(); val i = server(); val t = server()
        // a port nothing listens on: the panel lists it as a second, dead IPTV server
        val dead = ServerSocket(0, 1, LOCAL).use { it.localPort }
        val urls = mapOf("{panel}" to url(p), "{iptv}" to url(i), "{tmdb}" to url(t), "{dead}" to "http://127.0.0.1:$dead")
        panel = Panel(p, data("panel.json", urls))
        Iptv(i, data("iptv.json", urls))
        TmdbApi(t, data("tmdb.json", urls))
        iptvUrl = url(i); tmdbUrl = url(t) + "/3"
        listOf(p, i, t).forEach { it.start() }
    }
}

internal val LOCAL: InetAddress = InetAddress.getByName("127.0.0.1")
private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub").apply { isDaemon = true } }

internal fun server(): HttpServer = HttpServer.create(InetSocketAddress(LOCAL, 0), 0).apply { executor = pool }

internal fun url(s: HttpServer) = "http://127.0.0.1:" + s.address.port

/** stubs/data/[name] with the placeholders replaced by the stand-ins' base URLs. */
internal fun data(name: String, urls: Map<String, String>): JSONObject =
    JSONObject(urls.entries.fold(File("stubs/data/$name").readText()) { s, (k, v) -> s.replace(k, v) })

internal fun list(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

internal fun query(ex: HttpExchange): Map<String, String> =
    (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal fun body(ex: HttpExchange): String = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }

internal fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.set("Content-Type", type)
    val head = ex.requestMethod == "HEAD"
    ex.sendResponseHeaders(code, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
    if (!head) ex.responseBody.use { it.write(bytes) }
}

internal fun json(ex: HttpExchange, code: Int, j: Any) =
    send(ex, code, j.toString().toByteArray(), "application/json; charset=utf-8")

/** Serves [path] (and everything under it) with [h]; an exception becomes a 500. */
internal fun handle(s: HttpServer, path: String, h: (HttpExchange) -> Unit) {
    s.createContext(path) { ex ->
        try { h(ex) } catch (e: Exception) {
            runCatching { json(ex, 500, JSONObject().put("error", "Błąd serwera: $e")) }
        } finally { ex.close() }
    }
}
