/*
 * Loads bitmaps by URL into ImageViews on four worker threads. Decoded images are kept in an LRU
 * cache bounded by byte count, and URLs that failed are remembered until clear. The view's tag
 * records the URL last requested for it, and the main-thread callback sets the bitmap only while
 * the tag still matches, so a reused row does not receive another row's image.
 */
package pl.quadatec.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Prosty ładowacz obrazów: pobiera grafiki po URL-ach, trzyma je w pamięci LRU
 * i pomija URL-e, których nie udało się pobrać.
 */
object Images {
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * sizeOf returns byte counts, so the limit is 24 MiB of pixels.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val failed = HashSet<String>()

    fun clear() { cache.evictAll(); failed.clear() }

    fun load(url: String?, view: ImageView, placeholder: Int) {
        // Set before the early returns, so a pending load for an older URL won't overwrite this
        // view.
        view.tag = url
        if (url == null || url in failed) { view.setImageResource(placeholder); return }
        cache.get(url)?.let { view.setImageBitmap(it); return }
        view.setImageResource(placeholder)
        pool.execute {
            // Any error, including a failed decode, yields null and marks the URL as failed.
            val bmp = try { fetch(url) } catch (e: Throwable) { null }
            Bg.ui {
                if (bmp == null) failed.add(url) else cache.put(url, bmp)
                if (view.tag == url && bmp != null) view.setImageBitmap(bmp)
            }
        }
    }

    private fun fetch(url: String): Bitmap? {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 6000; c.readTimeout = 8000; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
            val bytes = c.inputStream.use { it.readBytes() }
            // zmniejszanie dużych obrazów przy dekodowaniu
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            var sample = 1
            // Halves while both halved sides stay at least 200×120. A 1600×900 image gives sample
            // 4, because the next step would leave a height of 112.
            while (o.outWidth / (sample * 2) >= 200 && o.outHeight / (sample * 2) >= 120) sample *= 2
            val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2)
        } finally { c.disconnect() }
    }
}
