/*
 * Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource (media3-exoplayer-hls), which the
 * registry does not serve. It is no full HLS: DefaultMediaSourceFactory loads
 * "androidx.media3.exoplayer.hls.HlsMediaSource$Factory" by reflection for .m3u8 addresses (the
 * default stream format "hls") and throws when the class is missing; this Factory takes the same
 * DataSource.Factory and plays a media playlist's first segment through a ProgressiveMediaSource.
 * Compiled with the tests only.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory { FirstSegment(dataSourceFactory.createDataSource()) }

        override fun setDrmSessionManagerProvider(p: DrmSessionManagerProvider): MediaSource.Factory =
            apply { progressive.setDrmSessionManagerProvider(p) }

        override fun setLoadErrorHandlingPolicy(p: LoadErrorHandlingPolicy): MediaSource.Factory =
            apply { progressive.setLoadErrorHandlingPolicy(p) }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }

    /** Opened on a playlist address, reads the playlist and opens its first segment instead. */
    private class FirstSegment(private val upstream: DataSource) : DataSource by upstream {
        override fun open(spec: DataSpec): Long {
            if (spec.uri.path?.endsWith(".m3u8") != true) return upstream.open(spec)
            upstream.open(DataSpec(spec.uri))
            val playlist = try { String(DataSourceUtil.readToEnd(upstream)) } finally { upstream.close() }
            val first = playlist.lines().map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }
            return upstream.open(spec.withUri(UriUtil.resolveToUri(spec.uri.toString(), first)))
        }
    }
}
