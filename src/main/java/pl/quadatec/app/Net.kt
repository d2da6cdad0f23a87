package pl.quadatec.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Cienki klient HTTP (HttpURLConnection).
object Net {

    private fun open(url: String, timeoutMs: Int): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
        return conn
    }

    private fun readBody(c: HttpURLConnection): String {
        // A non-2xx response reads its body from errorStream. That is null when there is no body,
        // which reads as an empty text.
        val stream = (if (c.responseCode in 200..299) c.inputStream else c.errorStream) ?: return ""
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    // POST JSON -> odpowiedź JSON (rzuca HttpError z polem `error` przy kodzie spoza 2xx).
    fun postJson(url: String, body: JSONObject, timeoutMs: Int = 30000): JSONObject {
        val conn = open(url, timeoutMs)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val text = readBody(conn)
            // An empty or non-JSON body becomes an empty object. The status check below then still
            // throws HttpError with the default message instead of a parse error.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (conn.responseCode !in 200..299) {
                throw HttpError(conn.responseCode, json.optString("error", "Błąd serwera (${conn.responseCode})"))
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    // GET -> JSON.
    fun getJson(url: String, timeoutMs: Int = 15000): JSONObject {
        val conn = open(url, timeoutMs)
        try {
            val text = readBody(conn)
            if (conn.responseCode !in 200..299) {
                throw HttpError(conn.responseCode, "Błąd serwera (${conn.responseCode})")
            }
            // The status is checked before parsing, so a 2xx response with a non-JSON body throws
            // JSONException here.
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    // Czas odpowiedzi serwera IPTV (ms). -1 = brak/offline. GET na player_api (bez parametrów)
    // — mierzymy latencję, nie transfer.
    fun ping(url: String, timeoutMs: Int = 4000): Long {
        val t0 = System.nanoTime()
        return try {
            val conn = open(url.trimEnd('/') + "/player_api.php", timeoutMs)
            conn.requestMethod = "GET"
            // Reading responseCode forces the request to complete. The elapsed time covers connect
            // plus response headers, never the body.
            conn.responseCode // trafienie do serwera
            conn.disconnect()
            (System.nanoTime() - t0) / 1_000_000
        } catch (e: Exception) {
            -1
        }
    }
}
