/*
 * Sends diagnostic reports to the panel's diagnostics endpoint without waiting for a result. Each
 * report gets the username and device description added, and its whole serialized JSON is scrubbed
 * of URLs, host names and IP addresses before posting.
 */
package pl.quadatec.app

import android.content.Context
import android.os.Build
import java.util.regex.Pattern
import org.json.JSONObject

object Diag {
    private var sent: Int = 0
    private fun scrub(s: String): String {
        var t: String = s
        // URLs are replaced first, so a whole address becomes one placeholder before the host rule
        // could break it into pieces.
        t = Pattern.compile("(?i)[a-z][a-z0-9+.-]*:\\\\?/\\\\?/[^\\s\"',]+").matcher(t).replaceAll("<adres>")
        t = Pattern.compile("(?i)\\b(?:[a-z0-9-]+\\.)+(?:com|net|org|info|xyz|tv|me|io|pl|de|eu|cc|top|live|pro|site|online|club|vip|app|uk|ru|nl)\\b").matcher(t).replaceAll("<domena>")
        t = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b").matcher(t).replaceAll("<ip>")
        // This matches colon-separated hex groups, four to eight of them, for IPv6-style
        // addresses. It runs after the IPv4 rule.
        t = Pattern.compile("(?i)\\b[0-9a-f]{1,4}(?::[0-9a-f]{0,4}){3,7}\\b").matcher(t).replaceAll("<ip>")
        return t
    }

    /** Sends a diagnostic report (at most 30 per process) with addresses, hosts and IPs scrubbed. */
    fun send(c: Context, data: JSONObject) {
        if (sent >= 30) return
        // The count goes up before sending, so failed posts still count toward the cap.
        sent++
        data.put("user", Prefs(c).username ?: "")
            .put("device", Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")")
        val body: JSONObject = JSONObject()
            .put("deviceId", Build.MODEL)
            .put("appVersion", "native-" + BuildConfig.VERSION_NAME)
            .put("logData", scrub(data.toString()))
        Bg.run({
            Net.postJson(Config.PANEL_URL + "/api/tv/diagnostics", body, 10000)
        }) { /* report is best-effort */ }
    }
}
