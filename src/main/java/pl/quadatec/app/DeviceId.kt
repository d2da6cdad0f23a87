/*
 * Builds the device identity sent with backend requests. It keeps a random id that persists in
 * SharedPreferences, reads the maker, model and Android release from `Build`, and sorts the device
 * into "TV" or "BOX". `fill` puts all of these into a caller's JSON body and returns that same
 * body.
 */
package pl.quadatec.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object DeviceId {
    /** "TV" or "BOX", guessed from the maker, brand and model names. */
    fun type(): String {
        val maker = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        val model = Build.MODEL.lowercase(Locale.ROOT)
        // This is a substring test on maker plus brand, so a listed maker wins whatever the model
        // is. Without a match, "Mi TV Stick" contains "tv" but also "stick", so it gives "BOX".
        for (b in TV_MAKERS) if (maker.contains(b)) return "TV"
        return if (model.contains("tv") && !model.contains("box") && !model.contains("stick")) "TV" else "BOX"
    }

    private val TV_MAKERS: List<String> = listOf(
        "philips", "tpvision", "tp vision", "sony", "tcl", "hisense", "sharp", "panasonic",
        "toshiba", "lg", "samsung", "skyworth", "thomson", "grundig", "metz", "vestel", "haier"
    )

    /** Stable device id: a random UUID generated once and kept in preferences. */
    fun get(c: Context): String {
        val p: SharedPreferences = c.getSharedPreferences("wioska_id", Context.MODE_PRIVATE)
        val saved: String? = p.getString("id", null)
        if (saved != null) return saved
        val id: String = UUID.randomUUID().toString()
        // `commit` writes synchronously, so the id is on disk before it is returned and later
        // calls read the same value.
        p.edit().putString("id", id).commit()
        return id
    }

    /** Adds device identity fields to a JSON request body. */
    fun fill(c: Context, j: JSONObject): JSONObject {
        var brand: String = Build.MANUFACTURER
        // Only the first letter is uppercased, so "xiaomi" becomes "Xiaomi". An empty manufacturer
        // is sent as it is.
        if (!brand.isEmpty()) brand = brand.substring(0, 1).uppercase(Locale.ROOT) + brand.substring(1)
        return j.put("deviceId", get(c))
            .put("brand", brand)
            .put("model", Build.MODEL)
            .put("android", Build.VERSION.RELEASE)
            .put("type", type())
    }
}
