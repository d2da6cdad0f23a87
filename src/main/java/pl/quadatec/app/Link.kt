/*
 * Encrypts request JSON with AES-GCM and exchanges it with the panel in the same form. seal
 * prepends a fresh 12-byte IV to the ciphertext and 128-bit tag, then Base64-encodes the result.
 * open splits them back apart and throws if the tag or AAD does not match. call sends {"p":
 * sealed} and expects the reply in that shape. A reply that cannot be opened becomes an HttpError
 * carrying the status, and a non-2xx reply that opens raises its "error" text.
 */
package pl.quadatec.app

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Szyfrowane łącze do panelu: AES-GCM (poufność i integralność). */
object Link {
    private val AAD = "wioska-link-v1".toByteArray()           // dane powiązane (AAD) dla AES-GCM
    private val rnd = SecureRandom()
    private fun keySpec() = SecretKeySpec(Sx.k(), "AES")

    fun seal(plain: ByteArray, key: SecretKeySpec = keySpec(), aad: ByteArray = AAD): String {
        // A new random IV for every message, since GCM must not reuse an IV under the same key.
        val iv = ByteArray(12); rnd.nextBytes(iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)); c.updateAAD(aad)
        return Base64.encodeToString(iv + c.doFinal(plain), Base64.NO_WRAP)
    }

    fun open(b64: String, key: SecretKeySpec = keySpec(), aad: ByteArray = AAD): ByteArray {
        val raw = Base64.decode(b64, Base64.DEFAULT)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12)); c.updateAAD(aad)
        // Skips the IV prefix; the remaining bytes are ciphertext plus tag, which doFinal
        // verifies.
        return c.doFinal(raw, 12, raw.size - 12)
    }

    /** Szyfrowane wywołanie panelu; do żądania dodawane jest pole "t" (czas w ms). */
    fun call(req: JSONObject, timeoutMs: Int = 45000): JSONObject {
        // Writes into the caller's object, so the request passed in gains "t".
        req.put("t", System.currentTimeMillis())
        val c = URL(Config.PANEL_URL + "/api/tv/s").openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs; c.requestMethod = "POST"
        c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
        try {
            c.outputStream.use { it.write(JSONObject().put("p", seal(req.toString().toByteArray())).toString().toByteArray()) }
            val code = c.responseCode
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            // Reads errorStream for non-2xx codes, so error bodies are also decrypted.
            val out = runCatching { open(JSONObject(body).getString("p")).let { JSONObject(String(it)) } }.getOrNull()
                ?: throw HttpError(code, "Błąd połączenia z usługą ($code)")
            if (code !in 200..299) throw HttpError(code, out.optString("error", "Błąd usługi ($code)"))
            return out
        } finally { c.disconnect() }
    }
}
