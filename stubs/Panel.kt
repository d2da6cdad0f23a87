/*
 * Stands in for the service's panel (Config.PANEL_URL, which Sx reads from wioska.panel):
 * - POST /api/tv/s: {"p": sealed JSON} sealed as Link.seal does (AES-GCM, IV(12) ‖ ciphertext+tag,
 *   Base64, AAD "wioska-link-v1", the key of wioska.key); answers sealed JSON, a refusal with a
 *   non-2xx code and a sealed {"error": text}. Actions by "a": login, sources, chat, chat_send,
 *   suggest, ip, update.
 * - POST /api/tv/diagnostics: Diag.send's plain JSON report, kept in [diagnostics].
 * - GET /files/wioska-{version}.apk: the APK file that "update" names.
 * Accounts, sources, promo and versions come from stubs/data/panel.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Panel(server: HttpServer, private val data: JSONObject) {
    val base = url(server)
    /** The link key, Base64 of 32 bytes, as wioska.key carries it. */
    val key: String = data.getString("key")
    private val spec = SecretKeySpec(Base64.getDecoder().decode(key), "AES")
    private val aad = "wioska-link-v1".toByteArray()

    /** Diag.send's reports, as received. */
    val diagnostics: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Suggestions sent from Settings. */
    val suggestions: MutableList<String> = CopyOnWriteArrayList()
    /** The conversation of each TV, by its token. */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** The versions "update" offers (the newest wins); from the data file, tests may change it. */
    val updates: MutableList<JSONObject> = CopyOnWriteArrayList(list(data.getJSONArray("updates")))

    private class Tv(val account: JSONObject, val tv: JSONObject)
    private val tokens = HashMap<String, String>()        // account/TV -> token, one per TV
    private val byToken = ConcurrentHashMap<String, Tv>()
    private val seen = ConcurrentHashMap<String, Int>()   // token -> messages read

    private class Refusal(val code: Int, msg: String) : Exception(msg)

    init {
        handle(server, "/api/tv/s") { link(it) }
        handle(server, "/api/tv/diagnostics") { ex ->
            val j = runCatching { JSONObject(body(ex)) }.getOrNull()
            if (ex.requestMethod != "POST" || j == null) json(ex, 400, JSONObject().put("error", "Nieprawidłowy raport"))
            else { diagnostics.add(j); json(ex, 200, JSONObject().put("ok", true)) }
        }
        handle(server, "/files/") { ex ->
            val v = ex.requestURI.path.removePrefix("/files/wioska-").removeSuffix(".apk")
            val u = updates.firstOrNull { it.getString("version") == v }
            if (u == null) json(ex, 404, JSONObject().put("error", "Nie ma takiego pliku"))
            else send(ex, 200, apk(u), "application/vnd.android.package-archive")
        }
    }

    private fun link(ex: HttpExchange) {
        val req = runCatching { open(JSONObject(body(ex)).getString("p")) }.getOrNull()
        val (code, out) = try {
            if (req == null) throw Refusal(400, "Nieprawidłowe żądanie")
            200 to act(req, ex)
        } catch (e: Refusal) { e.code to JSONObject().put("error", e.message) }
        json(ex, code, JSONObject().put("p", seal(out)))
    }

    private fun act(r: JSONObject, ex: HttpExchange): JSONObject = when (r.optString("a")) {
        "login" -> login(r)
        "sources" -> {
            val src = source(tv(r).tv)
            JSONObject().put("servers", src.optJSONArray("servers") ?: JSONArray())
                .put("sourceName", src.getString("name")).put("tmdb", src.optString("tmdb"))
                .put("promo", data.getJSONObject("promo"))
        }
        "chat" -> chat(tv(r), r.optInt("peek") != 1)
        "chat_send" -> {
            val text = r.optString("text").trim()
            if (text.isEmpty()) throw Refusal(400, "Wiadomość jest pusta")
            val t = tv(r)
            chats.getValue(token(t)).add(msg(true, System.currentTimeMillis(), text))
            chat(t, true)
        }
        "suggest" -> {
            tv(r)
            val text = r.optString("text").trim()
            if (text.isEmpty()) throw Refusal(400, "Sugestia jest pusta")
            suggestions.add(text)
            JSONObject().put("ok", true)
        }
        "ip" -> JSONObject().put("ip", ex.remoteAddress.address.hostAddress)
        "update" -> {
            val u = updates.maxWithOrNull { a, b -> compare(a.getString("version"), b.getString("version")) }
                ?: throw Refusal(404, "Brak informacji o wersjach")
            val v = u.getString("version")
            JSONObject().put("version", v).put("changelog", u.optString("changelog")).put("url", "$base/files/wioska-$v.apk")
        }
        else -> throw Refusal(400, "Nieznane polecenie")
    }

    private fun login(r: JSONObject): JSONObject {
        if (r.optString("deviceId").isBlank()) throw Refusal(400, "Brak identyfikatora urządzenia")
        val accounts = list(data.getJSONArray("accounts"))
        val code = r.optString("code").trim()
        val acc = if (code.isNotEmpty())
            accounts.firstOrNull { it.optString("code") == code } ?: throw Refusal(401, "Nieprawidłowy kod dostępu")
        else accounts.firstOrNull {
            it.has("user") && it.getString("user").equals(r.optString("u").trim(), true) && it.getString("password") == r.optString("pw")
        } ?: throw Refusal(401, "Nieprawidłowa nazwa użytkownika lub hasło")
        val exp = System.currentTimeMillis() / 1000 + (acc.getDouble("days") * 86400).toLong()
        if (exp * 1000 < System.currentTimeMillis())
            throw Refusal(403, "Konto wygasło " + SimpleDateFormat("dd.MM.yyyy").format(Date(exp * 1000)) +
                ". Skontaktuj się z nami, aby je przedłużyć.")
        val src = source(acc)
        val extra = JSONArray()
        list(acc.optJSONArray("tvs")).forEach { extra.put(describe(Tv(acc, it))) }
        return describe(Tv(acc, acc)).put("exp", exp).put("tvs", extra)
            .put("ext", src.optBoolean("ext")).put("m3u", src.optString("m3u"))
    }

    /** One TV as login lists it: its token, servers, source name and IPTV account. */
    private fun describe(t: Tv): JSONObject {
        val src = source(t.tv)
        return JSONObject().put("id", t.tv.optString("id")).put("name", t.tv.optString("name"))
            .put("token", token(t)).put("sourceName", src.getString("name"))
            .put("servers", src.optJSONArray("servers") ?: JSONArray())
            .put("u", t.tv.getString("u")).put("pw", t.tv.getString("pw"))
    }

    /** The TV's token: made at its first login and kept, with its conversation. */
    @Synchronized
    private fun token(t: Tv): String =
        tokens.getOrPut(t.account.optString("user", t.account.optString("code")) + "/" + t.tv.optString("id")) {
            val tk = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            byToken[tk] = t
            chats[tk] = CopyOnWriteArrayList(list(t.tv.optJSONArray("chat")).map {
                msg(it.getBoolean("me"), now - it.getLong("minutesAgo") * 60000, it.getString("text"))
            })
            tk
        }

    private fun tv(r: JSONObject): Tv = byToken[r.optString("tk")] ?: throw Refusal(401, "Sesja wygasła. Zaloguj się ponownie.")

    private fun source(tv: JSONObject) = data.getJSONObject("sources").getJSONObject(tv.getString("source"))

    private fun msg(me: Boolean, at: Long, text: String) = JSONObject().put("me", me).put("at", at).put("text", text)

    /** The conversation; reading it (not peeking) marks the service's messages read. */
    private fun chat(t: Tv, read: Boolean): JSONObject {
        val tk = token(t)
        val msgs = chats.getValue(tk).toList()
        if (read) seen[tk] = msgs.size
        val unread = msgs.drop(seen[tk] ?: 0).count { !it.getBoolean("me") }
        return JSONObject().put("msgs", JSONArray(msgs)).put("unread", unread)
    }

    private fun compare(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }; val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    /** A zip (as an APK is) holding the version's changelog and 64 KB of payload. */
    private fun apk(u: JSONObject): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("assets/changelog.txt"))
            z.write((u.getString("version") + "\n" + u.optString("changelog")).toByteArray())
            z.putNextEntry(ZipEntry("classes.dex"))
            // A real APK's classes.dex holds Dalvik bytecode, and the archive also carries an
            // AndroidManifest.xml and a signature. Here the zip has neither of those, and this
            // entry is 65536 bytes from java.util.Random seeded with the version string's
            // hashCode. The same version therefore gets the same bytes on every request, but the
            // file is not an installable package.
            z.write(ByteArray(65536).also { Random(u.getString("version").hashCode().toLong()).nextBytes(it) })
        }
        return out.toByteArray()
    }

    private fun seal(j: JSONObject): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, spec, GCMParameterSpec(128, iv)); c.updateAAD(aad)
        return Base64.getEncoder().encodeToString(iv + c.doFinal(j.toString().toByteArray()))
    }

    private fun open(b64: String): JSONObject {
        val raw = Base64.getMimeDecoder().decode(b64)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(128, raw, 0, 12)); c.updateAAD(aad)
        return JSONObject(String(c.doFinal(raw, 12, raw.size - 12)))
    }
}
