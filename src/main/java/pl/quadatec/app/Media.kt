/*
 * Builds an ExoPlayer from the buffer preset chosen by Prefs, an HTTP data source with a fixed
 * user agent and cross-protocol redirects, a permissive track selector and a renderers factory. In
 * normal mode the audio sink gets a processor that mixes one to eight input channels down to
 * stereo, and extension decoders are preferred. In safe mode the plain sink is used and extension
 * decoders are only a fallback. stereoDownmix registers one mixing matrix per input channel count,
 * and matrix flattens per-channel left/right gains into the layout ChannelMixingMatrix takes.
 */
package pl.quadatec.app

import android.annotation.SuppressLint
import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Fabryka odtwarzacza ExoPlayer z poziomami buforowania i DOWNMIXEM AUDIO DO STEREO.
 *
 * Przed wyjściem audio wstawiamy `ChannelMixingAudioProcessor`, który każdy strumień
 * (od mono do 8 kanałów) miksuje do zwykłego 2-kanałowego PCM.
 */
@SuppressLint("UnsafeOptInUsageError")
object Media {

    /**
     * The list order is what Prefs.bufferLevel indexes. The seconds in each label match the third
     * number, e.g. 500 ms for "0,5 s", and each third number stays below the first.
     */
    val BUFFERS = listOf(
        Buf("Bardzo krótki  (0,5 s)", 4000, 20000, 500, 1500,
            "Kanał startuje najszybciej, ale przy słabszym internecie obraz może się często zacinać."),
        Buf("Krótki  (1 s)", 8000, 30000, 1000, 2500,
            "Szybki start kanału. Dobry wybór przy szybkim i stabilnym internecie (kabel, mocne Wi-Fi)."),
        Buf("Standardowy  (2 s)", 15000, 50000, 2000, 4000,
            "Zalecany. Równowaga między szybkim startem a płynnym obrazem."),
        Buf("Długi  (5 s)", 30000, 90000, 5000, 8000,
            "Start kanału trochę wolniejszy, ale obraz płynniejszy przy słabszym lub niestabilnym internecie."),
        Buf("Bardzo długi  (10 s)", 50000, 150000, 10000, 15000,
            "Najpłynniejszy obraz przy słabym internecie i materiałach 4K, ale najdłuższe czekanie na start."))

    /**
     * @param safe true = zwykły DefaultAudioSink bez downmixu, a extension-renderery
     *             tylko jako zapasowe (EXTENSION_RENDERER_MODE_ON zamiast PREFER).
     */
    fun build(ctx: Context, safe: Boolean = false): ExoPlayer {
        // bufferLevel is used directly as an index and must be 0 to 4, or the lookup throws.
        val b = BUFFERS[Prefs(ctx).bufferLevel]
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("QuadaTec-Android/" + BuildConfig.VERSION_NAME)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000).setReadTimeoutMs(20000)
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(b.min, b.max, b.start, b.rebuf)
            .build()
        // An anonymous subclass is needed to replace the audio sink the factory would otherwise
        // build.
        val renderers = object : DefaultRenderersFactory(ctx) {
            // audio: DefaultAudioSink z ChannelMixingAudioProcessor (downmix do stereo)
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
                if (safe) return DefaultAudioSink.Builder(context).build()
                return DefaultAudioSink.Builder(context)
                    .setAudioProcessors(arrayOf<AudioProcessor>(stereoDownmix()))
                    .build()
            }
        }.setExtensionRendererMode(
            if (safe) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        ).setEnableDecoderFallback(true)
        // The exceed flags let a track be selected even when the device reports it cannot handle
        // it, instead of leaving that type without a track.
        val track = DefaultTrackSelector(ctx).apply {
            setParameters(buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true))
        }
        return ExoPlayer.Builder(ctx, renderers)
            .setTrackSelector(track)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setLoadControl(load).build()
    }

    /** ChannelMixingAudioProcessor z macierzami Surround → Stereo (SQRT_HALF = -3 dB). */
    private fun stereoDownmix(): ChannelMixingAudioProcessor {
        val proc = ChannelMixingAudioProcessor()
        // Counts 1 and 2 use the library's default matrices. Each runCatching swallows a failure,
        // so one rejected matrix does not stop the others from being registered; input with that
        // channel count then has no downmix.
        for (n in 1..2) {                                   // wbudowane macierze bazowe
            runCatching { proc.putChannelMixingMatrix(ChannelMixingMatrix.create(n, 2)) }
        }
        runCatching { proc.putChannelMixingMatrix(matrix(3,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to SQRT_HALF))) }     // L R C
        runCatching { proc.putChannelMixingMatrix(matrix(4,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to 0f, 0f to SQRT_HALF))) } // + SL SR
        runCatching { proc.putChannelMixingMatrix(matrix(5,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to SQRT_HALF,
                SQRT_HALF to 0f, 0f to SQRT_HALF))) }                      // 5.0
        runCatching { proc.putChannelMixingMatrix(matrix(6,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to SQRT_HALF,
                0f to 0f, SQRT_HALF to 0f, 0f to SQRT_HALF))) }            // 5.1 (LFE pomijane)
        // For seven channels the fifth input goes at 0.5 into both outputs, while the fourth row
        // of zeros drops that channel.
        runCatching { proc.putChannelMixingMatrix(matrix(7,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to SQRT_HALF,
                0f to 0f, .5f to .5f, SQRT_HALF to 0f, 0f to SQRT_HALF))) }// 6.1
        runCatching { proc.putChannelMixingMatrix(matrix(8,
            listOf(1f to 0f, 0f to 1f, SQRT_HALF to SQRT_HALF,
                0f to 0f, .5f to 0f, 0f to .5f, SQRT_HALF to 0f, 0f to SQRT_HALF))) } // 7.1
        return proc
    }

    /**
     * Row i holds the left and right gain of input channel i at indices 2i and 2i+1; e.g. with 3
     * inputs the centre row (0.7071, 0.7071) lands at a[4] and a[5]. Inputs without a row keep
     * zero gain.
     */
    private fun matrix(inputs: Int, rows: List<Pair<Float, Float>>): ChannelMixingMatrix {
        val a = FloatArray(inputs * 2)
        rows.forEachIndexed { i, (l, r) ->
            a[i * 2] = l
            a[i * 2 + 1] = r
        }
        return ChannelMixingMatrix(inputs, 2, a)
    }

    private const val SQRT_HALF = 0.7071f
}
