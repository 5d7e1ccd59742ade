/*
 * Drives whole capture sessions through Engine, with consent answered, and checks the packets on
 * the event channel. Each test gets a fresh Engine with the activity attached and the stream
 * listened to. The plug-in is detached afterwards so that no capture outlives the test. nextPacket
 * parses each packet's 20-byte header and waits up to five seconds for a match.
 */
package app.screen.capture

import android.app.Activity
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val engine = Engine().apply { attachActivity(); listen() }
    /**
     * The size that capture.start is expected to answer on Robolectric's default screen.
     */
    private val screen = mapOf("width" to 320, "height" to 470)
    /**
     * A 4-byte start code and NAL header 0x67 (an SPS), which key frames must begin with.
     */
    private val sps = listOf<Byte>(0, 0, 0, 1, 0x67)

    private fun start(): Engine.Answer {
        val answer = engine.call("capture.start", mapOf("fps" to 30, "bitrate" to 2_000_000))
        // Consent comes after the call, because the dialog exists only once capture.start has
        // launched it.
        engine.answerConsent(Activity.RESULT_OK)
        return answer
    }

    /** Waits for a packet after [from] that [matches], and returns it as (key flag, payload). */
    private fun nextPacket(from: Int = 0, matches: (Boolean, ByteArray) -> Boolean = { _, _ -> true }): Pair<Boolean, ByteArray> {
        var found: Pair<Boolean, ByteArray>? = null
        engine.runFor(5_000) {
            // Every round re-parses all packets from the index on, so packets that arrive during
            // the wait are seen.
            found = engine.packets.drop(from).map { packet ->
                val header = ByteBuffer.wrap(packet)
                // Every packet must carry 0x07 at byte 4, and its payload length at offset 8: a
                // 1270-byte packet holds 1250.
                assertEquals(0x07.toByte(), header.get(4))
                assertEquals(packet.size - 20, header.getInt(8))
                (header.get(5) == 1.toByte()) to packet.copyOfRange(20, packet.size)
            }.firstOrNull { matches(it.first, it.second) }
            found != null
        }
        // This fails the test when five seconds pass with no match.
        return found!!
    }

    @After
    fun detach() = engine.plugin.onDetachedFromEngine(engine.binding)

    @Test
    fun streamsTheScreenAsPacketsUntilStopped() {
        assertEquals(screen, start().value)
        val (key, payload) = nextPacket()
        assertTrue(key)
        // The first packet must be a key frame that starts with the SPS, so a decoder can begin
        // from it.
        assertEquals(sps, payload.take(5))
        nextPacket(1)
        // At least 2 encoded frames per second is expected, far below the 30 asked for.
        @Suppress("UNCHECKED_CAST")
        assertTrue((engine.call("stats").value as Map<String, Any?>)["encodeFps"] as Double >= 2.0)

        // A start during capture answers the running session's size and asks for no new consent,
        // whatever its arguments.
        assertEquals(screen, engine.call("capture.start", mapOf("fps" to 5)).value)
        assertNull(shadowOf(engine.activity).nextStartedActivityForResult)

        engine.call("capture.stop")
        // Packets in flight get 100 ms to land. After that, none may arrive in the next 200 ms.
        engine.runFor(100)
        val stopped = engine.packets.size
        engine.runFor(200)
        assertEquals(stopped, engine.packets.size)
        // A stopped session can start again with fresh consent.
        assertEquals(screen, start().value)
    }

    @Test
    fun keyframeAndBitrateReachTheEncoder() {
        start()
        nextPacket()
        // Only later packets count, so the first key frame cannot satisfy the next wait.
        val after = engine.packets.size
        assertEquals(null, engine.call("capture.keyframe").error)
        // A requested key frame must again lead with the SPS.
        assertEquals(sps, nextPacket(after) { key, _ -> key }.second.take(5))

        assertEquals(null, engine.call("capture.bitrate", mapOf("bitrate" to 100_000)).error)
        // The stand-in encoder's frames hold bitrate / 8 / fps bytes: 300000 / 8 / 30.
        nextPacket(engine.packets.size) { key, payload -> !key && payload.size == 1250 }
        // The fps and cursor changes are checked only for answering without error.
        assertEquals(null, engine.call("capture.fps", mapOf("fps" to 10)).error)
        assertEquals(null, engine.call("capture.cursor", mapOf("visible" to true)).error)
    }

    @Test
    fun failedStartsAnswerAnErrorAndLeaveNoSession() {
        val noActivity = Engine()
        // With no activity attached, capture.start must answer error code capture.
        assertEquals("capture", noActivity.call("capture.start").error)

        val refused = engine.call("capture.start")
        engine.answerConsent(Activity.RESULT_CANCELED)
        assertEquals("capture", refused.error)
        // After a refusal, a new start must ask for consent again.
        engine.call("capture.start")
        assertNotNull(shadowOf(engine.activity).nextStartedActivityForResult)

        var other = false
        // Added after the plug-in's listener, this listener must still receive a result for
        // request code 1, which the plug-in leaves alone.
        engine.activityBinding.addActivityResultListener { _, _, _ -> true.also { other = true } }
        assertTrue(engine.activityBinding.onActivityResult(1, Activity.RESULT_OK, null))
        assertTrue(other)
    }
}
