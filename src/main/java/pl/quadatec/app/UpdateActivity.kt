/*
 * Asks the Link service for a newer app version, downloads the APK into cacheDir and hands it to
 * the system installer. check runs when the screen opens and on the check button. It stores the
 * download url and enables the install button only when Versions.compare rates the offered version
 * as newer. install streams the file and updates the progress bar as the whole percentage changes.
 * It then opens the file through FileProvider with read permission granted.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Aktualizacja: pyta panel o nowszą wersję, pobiera plik APK do cache i zleca instalację. */
class UpdateActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var changelog: TextView
    private lateinit var installBtn: View
    private lateinit var progress: ProgressBar
    /**
     * Set only by check when a newer version is found; install returns at once while it is null.
     */
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        status = findViewById(R.id.status)
        changelog = findViewById(R.id.changelog)
        installBtn = findViewById(R.id.installBtn)
        progress = findViewById(R.id.progress)
        findViewById<TextView>(R.id.current).text = "Zainstalowana wersja: " + BuildConfig.VERSION_NAME
        val checkBtn = findViewById<View>(R.id.checkBtn)
        UiUtil.focusScale(checkBtn)
        UiUtil.focusScale(installBtn)
        checkBtn.setOnClickListener { check() }
        installBtn.setOnClickListener { install() }
        checkBtn.requestFocus()
        check()
    }

    private fun check() {
        // Install stays disabled unless a newer version is found, so an up-to-date or failed check
        // leaves it off.
        installBtn.isEnabled = false
        status.text = "Sprawdzam dostępność aktualizacji…"
        Bg.run({ Link.call(JSONObject().put("a", "update"), 20_000) }) { res ->
            if (isFinishing) return@run
            res.onSuccess { j ->
                val v = j.optString("version")
                // A result above 0 means the offered version is newer; an equal or older one shows
                // the up-to-date message.
                if (Versions.compare(v, BuildConfig.VERSION_NAME) > 0) {
                    url = j.optString("url")
                    status.text = "Dostępna nowa wersja: $v"
                    changelog.text = j.optString("changelog")
                    installBtn.isEnabled = true
                    installBtn.requestFocus()
                } else {
                    status.text = "Masz najnowszą wersję aplikacji"
                    changelog.text = ""
                }
            }.onFailure { status.text = it.message ?: "Nie udało się sprawdzić – sprawdź internet." }
        }
    }

    private fun install() {
        val u = url ?: return
        installBtn.isEnabled = false
        progress.progress = 0
        status.text = "Pobieram aktualizację…"
        Bg.run({
            // Plik trafia do cacheDir: wiersz pamięci podręcznej w Ustawieniach go liczy i czyści.
            val f = File(cacheDir, "update.apk")
            val c = URL(u).openConnection() as HttpURLConnection
            c.connectTimeout = 20_000; c.readTimeout = 30_000
            try {
                // A non-2xx response fails with HttpError, whose message onFailure then shows.
                if (c.responseCode !in 200..299) throw HttpError(c.responseCode, "Błąd pobierania (${c.responseCode})")
                // When the length is unknown (-1), the percentage stays 0 until the success
                // handler sets 100.
                val total = c.contentLengthLong
                c.inputStream.use { inp ->
                    f.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var shown = -1
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // For example, 32 MB done of 64 MB total gives 50.
                            val p = if (total > 0) (done * 100 / total).toInt() else 0
                            // Posts only when the whole percentage changes, so at most about 101
                            // updates reach the UI rather than one per 64 KB chunk.
                            if (p != shown) { shown = p; Bg.ui { progress.progress = p } }
                        }
                    }
                }
            } finally { c.disconnect() }
            f
        }) { res ->
            if (isFinishing) return@run
            res.onSuccess { f ->
                progress.progress = 100
                status.text = "Pobrano – trwa instalacja"
                // The authority must match the FileProvider entry in the app's manifest.
                val uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".files", f)
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }.onFailure {
                status.text = it.message ?: "Nie udało się pobrać – sprawdź internet."
                // Re-enabled so the download can be retried with the same url.
                installBtn.isEnabled = true
            }
        }
    }
}
