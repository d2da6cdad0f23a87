/*
 * Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource (media3-exoplayer-hls), which the
 * registry does not serve. It is not HLS: DefaultMediaSourceFactory loads
 * "androidx.media3.exoplayer.hls.HlsMediaSource$Factory" by reflection for .m3u8 addresses (the
 * default stream format "hls") and throws when the class is missing; this Factory takes the same
 * DataSource.Factory and hands the media item to a ProgressiveMediaSource, so the player runs and
 * reports what it cannot play. Compiled with the tests only.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(p: DrmSessionManagerProvider): MediaSource.Factory =
            apply { progressive.setDrmSessionManagerProvider(p) }

        override fun setLoadErrorHandlingPolicy(p: LoadErrorHandlingPolicy): MediaSource.Factory =
            apply { progressive.setLoadErrorHandlingPolicy(p) }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }
}
