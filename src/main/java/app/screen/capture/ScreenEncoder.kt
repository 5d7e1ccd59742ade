/*
 * Captures the screen through a MediaProjection into a surface-input H.264 MediaCodec and streams
 * the output to a FrameCallback. start() configures the codec, puts a mirroring virtual display on
 * its input surface, starts the codec and then a drain thread. The drain thread pulls output
 * buffers, keeps the latest codec-config buffer, and counts and forwards every other buffer.
 * release() undoes each step in reverse and stops the projection. It runs both on a failed start
 * and when the projection's onStop arrives on the main thread.
 */
package app.screen.capture

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Surface

/**
 * Mirrors the screen of [projection] into a hardware H.264 encoder and hands each encoded frame to
 * [callback]. Every key frame carries the SPS/PPS in front, so that it can start a decoder.
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    metrics: DisplayMetrics,
    private val fps: Int,
    bitrate: Int,
    private val callback: FrameCallback,
) {
    val videoWidth = metrics.widthPixels
    val videoHeight = metrics.heightPixels
    private val densityDpi = metrics.densityDpi

    /** The bitrate in force: the constructor's, then what capture.bitrate sets. */
    var bitrate = bitrate

    /**
     * Set by start() and cleared by release(). It is null before start, after release, and after a
     * failed start.
     */
    @Volatile
    var codec: MediaCodec? = null
        private set

    /** Encoded frames delivered so far. */
    @Volatile
    var frameCount = 0L
        private set

    private var surface: Surface? = null
    private var display: VirtualDisplay? = null
    private var drain: Thread? = null

    @Volatile
    private var running = false

    /** Returns false, with all that it made released, when a step fails. */
    fun start(): Boolean = try {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // Asks for a key frame every 2 seconds, which is about every 60 frames at fps 30.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL_S)
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Stored before configure, so that a failure in any later step still lets release() free
        // the codec.
        codec = c
        c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val input = c.createInputSurface()
        surface = input
        // From Android 14 on a callback must be registered before createVirtualDisplay.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = release()
        }, Handler(Looper.getMainLooper()))
        // AUTO_MIRROR makes the display show the default screen's content, drawn straight into the
        // codec's input surface.
        display = projection.createVirtualDisplay("ScreenCapture", videoWidth, videoHeight, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, input, null, null)
        c.start()
        // Set before the thread starts, or the drain loop would see false and exit at once.
        running = true
        drain = Thread({ drain(c) }, "ScreenEncoder").apply { start() }
        true
    } catch (t: Throwable) {
        // Frees whatever the earlier steps made and stops the projection, so a false return leaves
        // nothing running.
        release()
        false
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        // Empty until the first codec-config buffer arrives, so a key frame before it goes out
        // without SPS/PPS.
        var config = ByteArray(0)
        try {
            while (running) {
                val index = c.dequeueOutputBuffer(info, DRAIN_TIMEOUT_US)
                // Negative results are skipped and the loop re-checks running. They come from the
                // 10 ms timeout or from format and buffer changes.
                if (index < 0) continue
                val bytes = ByteArray(info.size)
                val buffer = c.getOutputBuffer(index)!!
                // Copies info.size bytes from info.offset before the buffer goes back to the
                // codec, which may reuse it.
                buffer.position(info.offset)
                buffer.get(bytes)
                c.releaseOutputBuffer(index, false)
                // Config is kept, not sent. With a 16-byte SPS/PPS, each key frame's payload grows
                // by 16 bytes.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    config = bytes
                    continue
                }
                val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                // Counts only frames handed to the callback, never config buffers.
                frameCount++
                callback.onFrameEncoded(if (key) config + bytes else bytes, key, info.presentationTimeUs)
            }
        } catch (t: Throwable) {
            // An exception that comes while release() has already cleared running is dropped, not
            // reported.
            if (running) callback.onError(t.message ?: t.toString())
        }
    }

    /** Stops the drain and releases all that start() made; a second call does no harm. */
    fun release() {
        // Clearing running first lets the drain loop end within one dequeue timeout, so join()
        // returns.
        running = false
        // The drain thread is joined before the codec is stopped, so the drain never touches a
        // released codec.
        drain?.join()
        drain = null
        display?.release()
        display = null
        surface?.release()
        surface = null
        codec?.let { c ->
            try { c.stop() } catch (t: Throwable) {}
            c.release()
        }
        codec = null
        // Every call stops the projection, so even a failed start gives up the consent that
        // created it.
        projection.stop()
    }

    private companion object {
        const val KEY_FRAME_INTERVAL_S = 2
        const val DRAIN_TIMEOUT_US = 10_000L
    }
}
