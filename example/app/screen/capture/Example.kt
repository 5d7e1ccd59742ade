/*
 * Walks a Dart app's use of the plug-in's method channel once and prints each call with its
 * arguments and answer. It queries capabilities, then feeds a decoder a bare slice and then an
 * SPS-led frame. Next it runs a consented capture, requests a key frame and lowers the bitrate
 * mid-stream. It ends with a refused capture and a detach from the engine.
 */
package app.screen.capture

import android.app.Activity
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the plug-in as a Flutter app would, with Robolectric as the Android host, and prints each
 * call that the Dart side makes with its answer. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val engine = Engine()

    private fun call(method: String, arguments: Map<String, Any>? = null, answer: () -> Unit = {}) =
        engine.call(method, arguments).also {
            // The answer step runs before printing, so a reply that waits for consent is already
            // in the Answer when shown.
            answer()
            // Byte arrays print as two-digit hex, e.g. frame(0, 0, 0, 1, 0x41, 1) shows as 00 00
            // 00 01 41 01.
            val shown = arguments?.mapValues { (_, v) -> if (v is ByteArray) v.joinToString(" ") { "%02x".format(it) } else v }
            println("$method ${shown ?: ""} -> $it")
        }

    @Test
    fun run() {
        engine.attachActivity()
        engine.listen()
        listOf("available", "canCapture", "encoderName", "monitors").forEach { call(it) }

        call("decoder.create", mapOf("width" to 1280, "height" to 720))
        call("decoder.submit", Engine.frame(0, 0, 0, 1, 0x41, 1))
        call("decoder.submit", Engine.frame(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x65, 1))
        call("decoder.size")
        call("stats")
        call("decoder.destroy")

        call("capture.start", mapOf("fps" to 30, "bitrate" to 2_000_000)) { engine.answerConsent(Activity.RESULT_OK) }
        engine.runFor(500)
        printPackets()
        call("capture.keyframe")
        call("capture.bitrate", mapOf("bitrate" to 100_000))
        engine.runFor(300)
        printPackets()
        call("stats")
        call("capture.stop")

        call("capture.start") { engine.answerConsent(Activity.RESULT_CANCELED) }
        engine.plugin.onDetachedFromEngine(engine.binding)
    }

    private fun printPackets() {
        // Each packet is read through its header: byte 5 equal to 1 marks a key frame, and the int
        // at offset 8 is the payload length (packet size less 20, as CaptureTest checks).
        val shown = engine.packets.map { ByteBuffer.wrap(it) }
            .joinToString(" ") { (if (it.get(5).toInt() == 1) "key:" else "") + it.getInt(8) }
        println("  ${engine.packets.size} packets, payload bytes: $shown")
        engine.packets.clear()
    }
}
