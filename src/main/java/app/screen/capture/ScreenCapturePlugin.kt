/*
 * Bridges a Flutter app to Android's screen capture and hardware H.264 decoding over one method
 * channel and one event channel. Decoding is stateful: "decoder.create" builds a MediaCodec that
 * renders into a Flutter texture surface, "decoder.submit" feeds it Annex B frames, and
 * "decoder.destroy" or engine detach tears it down through releaseCodec. Capture is asynchronous:
 * "capture.start" stores the pending result and opens the system consent dialog, and
 * onActivityResult later builds a ScreenEncoder. Encoded frames from that encoder are framed with
 * a 20-byte header and pushed to the event sink on the main looper.
 */
package app.screen.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer

/**
 * Модуль «Трансляция экрана» — нативная часть для Android.
 *
 *  - захват: MediaProjection (с согласием пользователя через системный диалог);
 *  - кодирование: аппаратный MediaCodec;
 *  - декодирование: аппаратный H.264-декодер MediaCodec с выводом во Flutter Texture;
 *  - канал «ru.anyremote/video»: команды (decoder.create, capture.start/stop/...);
 *  - канал «ru.anyremote/video/packets»: поток закодированных кадров.
 */
class ScreenCapturePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    private var packetChannel: EventChannel? = null
    /**
     * Set by the stream handler's onListen and cleared by onCancel, so it is null whenever Dart is
     * not subscribed to the packet channel.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var textureRegistry: TextureRegistry? = null
    private var context: Context? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * The active capture encoder, non-null only between a successful onActivityResult and
     * "capture.stop" or engine detach; while it is set, "capture.start" reports its size instead
     * of asking again.
     */
    private var session: ScreenEncoder? = null
    /**
     * Holds the Dart result of "capture.start" until onActivityResult answers it, because the
     * consent dialog returns through the activity rather than synchronously.
     */
    private var pendingResult: MethodChannel.Result? = null

    // --- Аппаратное декодирование и вывод через Flutter Texture ---
    private var surfaceProducer: TextureRegistry.SurfaceProducer? = null
    /**
     * Non-null only after "decoder.create" fully succeeds; decodeSubmit returns false without
     * counting anything while it is null.
     */
    private var codec: MediaCodec? = null
    /**
     * Starts at the requested or default size, follows the decoder's output format, and drops back
     * to 0 in releaseCodec, which "decoder.size" then reports.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var decodedFrames = 0L
    /**
     * Counted for every frame that reaches a live codec, including frames skipped while waiting
     * for SPS, so it can exceed decoded plus rejected.
     */
    private var submittedFrames = 0L
    private var rejectedFrames = 0L
    private var csdSent = false // декодер уже получил ключевой кадр или кадр с SPS

    // Время последней подачи кадра в декодер, мс
    private var decodeMs = 0.0

    // Параметры захвата из capture.start
    private var captureFps = 30
    private var bitrate = 8_000_000

    /**
     * Encoder callbacks are posted through this handler, so event sink and channel calls run on
     * the main looper whatever thread the callback arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // --- FlutterPlugin ---

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        textureRegistry = binding.textureRegistry
        context = binding.applicationContext
        val messenger = binding.binaryMessenger
        channel = MethodChannel(messenger, "ru.anyremote/video")
        channel.setMethodCallHandler(this)
        // Nothing is sent until Dart listens; frames produced earlier are dropped because the sink
        // is null.
        packetChannel = EventChannel(messenger, "ru.anyremote/video/packets")
        // Канал пакетов закодированного видео
        packetChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The decoder and texture are released before the channels are detached, so no in-flight
        // submit can reach a released engine.
        releaseCodec()
        session?.release()
        session = null
        // The channel is lateinit and assigned in onAttachedToEngine, so this relies on attach
        // having happened first.
        channel.setMethodCallHandler(null)
        packetChannel?.setStreamHandler(null)
        packetChannel = null
        textureRegistry = null
        context = null
    }

    // --- ActivityAware (нужен для MediaProjection-диалога через system-окно) ---

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // Registration is needed because the MediaProjection consent dialog is launched with
        // startActivityForResult and answered through onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach, so the listener is removed from the
        // old binding before the new one adds it again.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    // --- MethodChannel ---

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Видеотрек: аппаратный декодер → Flutter Texture. Возвращаем id текстуры Flutter.
            "decoder.create" -> {
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                // -1 marks failure; any negative id at the end is turned into a "decoder" error.
                var textureId = -1L
                // Уже создан — возвращаем id существующей текстуры
                if (surfaceProducer != null) {
                    // A repeated create returns the existing texture id and ignores the new width
                    // and height.
                    textureId = surfaceProducer!!.id()
                } else if (textureRegistry != null) {
                    var producer: TextureRegistry.SurfaceProducer? = null
                    var dec: MediaCodec? = null
                    try {
                        // A missing or non-positive size falls back to 1920x1080, for example
                        // width 0 gives 1920.
                        videoWidth = if (width <= 0) 1920 else width
                        videoHeight = if (height <= 0) 1080 else height
                        producer = textureRegistry!!.createSurfaceProducer()
                        producer.setSize(videoWidth, videoHeight)
                        val surface = producer.getSurface()
                        // ----- MediaCodec для декодирования H.264 в поверхность -----
                        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
                        // KEY_LOW_LATENCY is only set on Android R (API 30) and newer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        }
                        format.setInteger(MediaFormat.KEY_PRIORITY, 0) // realtime
                        dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        // Passing the producer's surface makes the decoder render frames straight
                        // into the Flutter texture rather than into readable output buffers.
                        dec.configure(format, surface, null, 0)
                        dec.start()
                        // Fields are assigned only after start() succeeds; a failure above
                        // releases the local decoder and producer, and the caller gets an error.
                        surfaceProducer = producer
                        codec = dec
                        csdSent = false
                        decodedFrames = 0L
                        submittedFrames = 0L
                        rejectedFrames = 0L
                        textureId = producer.id()
                    } catch (t: Throwable) {
                        // releaseCodec also runs here to reset videoWidth and videoHeight, which
                        // were already overwritten before the failure.
                        try { dec?.release() } catch (e: Throwable) {}
                        try { producer?.release() } catch (e: Throwable) {}
                        releaseCodec()
                        textureId = -1L
                    }
                }
                if (textureId < 0) {
                    result.error("decoder", "Не удалось создать декодер", null)
                } else {
                    result.success(textureId)
                }
            }
            "decoder.submit" -> {
                result.success(decodeSubmit(call))
            }
            "decoder.destroy" -> {
                releaseCodec()
                result.success(null)
            }
            "encoderName" -> result.success("MediaCodec (аппаратный)")

            "capture.start" -> {
                val act = activity
                val current = session
                if (act == null) {
                    result.error("capture", "Нет активности — некому спросить разрешение", null)
                    return
                }
                // A running session is reused and this call's fps and bitrate are ignored.
                if (current != null) {
                    // уже что-то захватывает: вернём размеры
                    result.success(mapOf("width" to current.videoWidth, "height" to current.videoHeight))
                    return
                }
                captureFps = call.argument<Int>("fps") ?: 30
                bitrate = call.argument<Int>("bitrate") ?: 8_000_000
                // The result is not answered here; onActivityResult answers it once the dialog
                // closes.
                pendingResult = result
                val mpMgr = act.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // REQUEST_CAPTURE is the code onActivityResult matches to recognise this dialog's
                // answer.
                act.startActivityForResult(mpMgr.createScreenCaptureIntent(), REQUEST_CAPTURE)
            }

            "capture.stop" -> {
                session?.release()
                session = null
                result.success(null)
            }

            "capture.fps" -> {
                result.success(null)
            }

            "capture.bitrate" -> {
                val s = session
                if (s != null) {
                    // The new rate is floored at 300_000, for example 100_000 becomes 300_000, and
                    // a missing argument falls back to 8_000_000.
                    s.bitrate = (call.argument<Int>("bitrate") ?: 8_000_000).coerceAtLeast(300_000)
                    try {
                        val f = Bundle()
                        f.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, s.bitrate)
                        // A failing setParameters is swallowed and Dart still gets success, so the
                        // stored bitrate may differ from what the codec uses.
                        s.codec?.setParameters(f)
                    } catch (t: Throwable) {}
                }
                result.success(null)
            }

            "capture.cursor" -> {
                // Управление курсором не поддерживается — запрос просто принимается без ошибки.
                result.success(null)
            }

            "capture.keyframe" -> {
                val s = session
                try {
                    if (s != null) {
                        val f = Bundle()
                        // PARAMETER_KEY_REQUEST_SYNC_FRAME asks the running encoder for a key
                        // frame as soon as possible.
                        f.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                        s.codec?.setParameters(f)
                    }
                } catch (t: Throwable) {}
                result.success(null)
            }

            "monitors" -> {
                // На Android один экран из MediaProjection; раздельного списка дисплеев нет
                result.success(listOf<Map<String, Any?>>())
            }

            "stats" -> {
                val s = session
                val map = mutableMapOf<String, Any?>()
                // captureFps, captureMs, encodeMs and lastStatus are fixed values; only the
                // decoder counters, decodeMs and the session's frameCount vary.
                map["captureFps"] = 0.0
                map["encodeFps"] = s?.frameCount?.toDouble() ?: 0.0
                map["captureMs"] = 0.0
                map["encodeMs"] = 0.0
                map["encoder"] = "MediaCodec (аппаратный)"
                map["decodeMs"] = decodeMs
                map["decodedFrames"] = decodedFrames
                map["submitted"] = submittedFrames
                map["rejected"] = rejectedFrames
                map["lastStatus"] = 0
                result.success(map)
            }

            "decoder.size" -> {
                val map = mutableMapOf<String, Any?>()
                map["width"] = videoWidth
                map["height"] = videoHeight
                result.success(map)
            }

            "canDecode" -> result.success(true)

            // Захват возможен только при подключённой активности
            "canCapture" -> result.success(activity != null)

            "available" -> result.success(true)

            else -> result.notImplemented()
        }
    }

    /**
     * Подаёт один кадр H.264 (Annex B) в декодер и выводит готовые кадры на текстуру.
     * Пока декодер не получил ключевой кадр или кадр с SPS, кадры пропускаются.
     * Возвращает true, если на текстуру выведен хотя бы один кадр.
     */
    private fun decodeSubmit(call: MethodCall): Boolean {
        // A missing data argument or an absent codec returns false before any counter changes.
        val d = call.argument<ByteArray>("data") ?: return false
        val isKey = call.argument<Boolean>("key") == true
        val c = codec ?: return false
        submittedFrames++
        if (!csdSent) {
            if (!isKey) {
                // Ищем NAL с типом 7 (SPS) после стартового кода 00 00 01 или 00 00 00 01
                var found = false
                var i = 0
                // For the bytes 00 00 00 01 67, i=0 matches the four-byte start code, nal=4, and
                // 0x67 and 0x1f equals 7, so the frame counts as SPS-bearing.
                while (i + 4 < d.size) {
                    if (d[i] == 0.toByte() && d[i + 1] == 0.toByte()) {
                        val nal = when {
                            d[i + 2] == 1.toByte() -> i + 3
                            d[i + 2] == 0.toByte() && d[i + 3] == 1.toByte() -> i + 4
                            else -> -1
                        }
                        if (nal >= 0 && nal < d.size && (d[nal].toInt() and 0x1f) == 7) {
                            found = true
                            break
                        }
                    }
                    i++
                }
                // Frames before the first key frame or SPS are dropped so the decoder never starts
                // without its parameter sets.
                if (!found) return false
            }
            // Once set, later frames skip the scan until an error clears this flag again.
            csdSent = true
        }
        val flags = if (isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        val t0 = System.nanoTime()
        try {
            // Waits at most 8000 microseconds (8 ms) for a free input buffer; on timeout the frame
            // is counted as rejected.
            val inputIndex = c.dequeueInputBuffer(8000)
            if (inputIndex < 0) { rejectedFrames++; return false }
            val buf = c.getInputBuffer(inputIndex) ?: return false
            buf.clear()
            // MediaCodec сам разбирает Annex B (NAL units start-code) — просто пишем байты.
            buf.put(d)
            // The presentation time is wall clock in microseconds (nanoTime divided by 1_000), not
            // the sender's timestamp.
            c.queueInputBuffer(inputIndex, 0, d.size, System.nanoTime() / 1_000, flags)
        } catch (t: Throwable) {
            // Any input error makes the decoder wait for a key frame or SPS again before accepting
            // frames.
            rejectedFrames++
            csdSent = false
            return false
        }
        // Забираем готовые кадры и выводим их на поверхность текстуры.
        var got = false
        try {
            val info = MediaCodec.BufferInfo()
            while (true) {
                // A timeout of 0 makes the drain non-blocking; it stops at the first status other
                // than a buffer or a format change, such as INFO_TRY_AGAIN_LATER.
                val out = c.dequeueOutputBuffer(info, 0)
                when {
                    out >= 0 -> {
                        // Passing true renders the buffer to the texture surface instead of just
                        // dropping it.
                        c.releaseOutputBuffer(out, true)
                        decodedFrames++
                        got = true
                    }
                    out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val fmt = c.outputFormat
                        val w = fmt.getInteger(MediaFormat.KEY_WIDTH)
                        val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
                        // The texture is resized only when the stream's size actually changes,
                        // keeping videoWidth and videoHeight in step with the decoded picture.
                        if (w > 0 && h > 0 && (w != videoWidth || h != videoHeight)) {
                            videoWidth = w; videoHeight = h
                            surfaceProducer?.setSize(w, h)
                        }
                    }
                    else -> break
                }
            }
        } catch (t: Throwable) {
            csdSent = false
        }
        // Covers both queueing and draining, for example 2_500_000 ns gives 2.5 ms.
        decodeMs = (System.nanoTime() - t0) / 1_000_000.0
        return got
    }

    // --- ActivityResultListener (результат системного диалога MediaProjection) ---

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CAPTURE) return false
        val r = pendingResult
        // The pending result is cleared before any branch, so each "capture.start" is answered
        // exactly once.
        pendingResult = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            val ctx = context
            if (ctx == null) {
                r?.error("capture", "Нет контекста приложения", null)
                return true
            }
            try {
                val mpMgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val projection = mpMgr.getMediaProjection(resultCode, data)
                val metrics = DisplayMetrics()
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay.getRealMetrics(metrics)
                val encoder = ScreenEncoder(projection!!, metrics, captureFps, bitrate,
                    object : FrameCallback {
                        override fun onFrameEncoded(payload: ByteArray, isKeyFrame: Boolean, timestampUs: Long) {
                            mainHandler.post {
                                // frameId u32 + trackId 0x07 + flags
                                val packet = ByteBuffer.allocate(20 + payload.size)
                                packet.putInt(0)
                                packet.put(0x07.toByte())
                                // Bit 0x01 of the flags byte marks a key frame.
                                packet.put((if (isKeyFrame) 0x01 else 0x00).toByte())
                                packet.putShort(0)
                                packet.putInt(payload.size)
                                packet.putLong(timestampUs)
                                packet.put(payload)
                                // If Dart has cancelled the stream, the packet is silently
                                // dropped.
                                eventSink?.success(packet.array())
                            }
                        }
                        override fun onError(message: String) {
                            // Encoder errors reach Dart as a "video.error" method call, not as an
                            // event on the packet stream.
                            mainHandler.post { channel.invokeMethod("video.error", message) }
                        }
                    })
                // If the encoder fails to start, session stays null, so a later "capture.start"
                // opens the dialog again.
                if (!encoder.start()) {
                    r?.error("capture", "Не удалось запустить кодировщик", null)
                    return true
                }
                session = encoder
                r?.success(mapOf("width" to encoder.videoWidth, "height" to encoder.videoHeight))
            } catch (t: Throwable) {
                r?.error("capture", "Захват не запустился", null)
            }
        } else {
            // A cancelled dialog or a missing intent both end here.
            r?.error("capture", "Пользователь не разрешил захват экрана", null)
        }
        return true
    }

    /**
     * Every step has its own try, so a failing stop or release still lets the remaining cleanup
     * and the field resets run.
     */
    private fun releaseCodec() {
        try { codec?.stop() } catch (t: Throwable) {}
        try { codec?.release() } catch (t: Throwable) {}
        codec = null
        try { surfaceProducer?.release() } catch (t: Throwable) {}
        surfaceProducer = null
        videoWidth = 0
        videoHeight = 0
        // Resetting this flag makes a recreated decoder wait for a key frame or SPS again.
        csdSent = false
    }

    private companion object {
        const val REQUEST_CAPTURE = 16722 // код запроса согласия
    }
}
