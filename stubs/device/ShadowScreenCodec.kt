// Stand-in for the phone's hardware H.264 encoder and the screen that it encodes (a device, which
// Robolectric lacks): a Robolectric shadow of MediaCodec, named in robolectric.properties.
package stubs.device

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's codec passes each queued input buffer through unchanged. On top of it, an encoder
 * gets an input surface, and while it runs this plays the screen into it: first one codec-config
 * buffer (SPS and PPS), then one frame per frame interval, of the size that the bitrate gives; the
 * first frame and the first after each sync-frame request are key frames.
 */
@Implements(MediaCodec::class)
class ShadowScreenCodec : ShadowMediaCodec() {
    @RealObject
    private lateinit var real: MediaCodec
    private var inputSurface: Surface? = null
    private var player: Thread? = null

    @Volatile
    private var playing = false
    private val keyRequested = AtomicBoolean(true)

    @Volatile
    private var bitrate = 0

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        if (encoder) addEncoder(name, CodecConfig(FRAME_LIMIT, FRAME_LIMIT) { input, output -> output.put(input) })
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { inputSurface = it }

    @Implementation
    override fun native_start() {
        super.native_start()
        if (inputSurface == null) return
        val format = real.inputFormat
        val fps = format.getInteger(MediaFormat.KEY_FRAME_RATE, 30).coerceAtLeast(1)
        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE, 1_000_000)
        playing = true
        player = Thread({ play(fps) }, "screen").apply { start() }
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        // Only the sync-frame and bitrate keys act here, and other parameters are ignored, while
        // the platform codec applies the others that it supports.
        keys.forEachIndexed { i, key ->
            when (key) {
                MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME -> keyRequested.set(true)
                MediaCodec.PARAMETER_KEY_VIDEO_BITRATE -> bitrate = values[i] as Int
            }
        }
    }

    @Implementation
    protected fun native_stop() {
        playing = false
        player?.join()
        player = null
    }

    @Implementation
    protected fun native_release() = native_stop()

    private fun play(fps: Int) {
        queue(SPS_PPS, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        var frame = 0L
        while (playing) {
            val key = keyRequested.getAndSet(false)
            // Frames are zero-filled and sized from bitrate and fps: 2 000 000 / 8 / 30 gives 8333
            // bytes, whatever is drawn on the surface. A real encoder encodes the surface's
            // pictures.
            val data = ByteArray((bitrate / 8 / fps).coerceIn(8, FRAME_LIMIT))
            // An Annex B start code and a slice NAL: 5 for an IDR slice, 1 for another.
            data[3] = 1
            data[4] = if (key) 0x65 else 0x41
            queue(data, frame++ * 1_000_000 / fps, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            Thread.sleep(1000L / fps)
        }
    }

    private fun queue(data: ByteArray, timeUs: Long, flags: Int) {
        val index = real.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index < 0) return
        real.getInputBuffer(index)!!.put(data)
        real.queueInputBuffer(index, 0, data.size, timeUs, flags)
    }

    private companion object {
        const val FRAME_LIMIT = 256 * 1024
        const val INPUT_TIMEOUT_US = 100_000L
        val SPS_PPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
    }
}
