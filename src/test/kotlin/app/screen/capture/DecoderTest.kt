/*
 * Checks the decoder methods without any capture. There is one decoder and one texture at a time,
 * and frames are refused until one carries an SPS or a key flag. The test also checks the counts
 * in stats and the size that a new decoder falls back to.
 */
package app.screen.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecoderTest {
    private val engine = Engine()

    private fun submit(vararg bytes: Int, key: Boolean = false) =
        engine.call("decoder.submit", Engine.frame(*bytes, key = key)).value

    @Test
    fun decodesFromTheFirstSpsOrKeyFrameOntoOneTexture() {
        val id = engine.call("decoder.create", mapOf("width" to 640, "height" to 360)).value
        assertNotEquals(null, id)
        // A second create keeps the first decoder, its texture id and its 640 × 360 size.
        assertEquals(id, engine.call("decoder.create", mapOf("width" to 320, "height" to 240)).value)
        assertEquals(mapOf("width" to 640, "height" to 360), engine.call("decoder.size").value)

        // A slice (0x41) before any SPS is refused with false.
        assertEquals(false, submit(0, 0, 0, 1, 0x41, 1))
        // Accepted with a 3-byte start code too, since it holds an SPS (0x67) and an IDR slice
        // (0x65).
        assertEquals(true, submit(0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x65))
        assertEquals(true, submit(0, 0, 0, 1, 0x41, 2))
        @Suppress("UNCHECKED_CAST")
        val stats = engine.call("stats").value as Map<String, Any?>
        // Three frames submitted, none counted as rejected though the first was refused, and two
        // decoded.
        assertEquals(listOf(3L, 0L, 2L), listOf(stats["submitted"], stats["rejected"], stats["decodedFrames"]))
    }

    @Test
    fun destroyEndsTheDecoderAndANewOneWaitsForAKeyFrameAgain() {
        engine.call("decoder.create", mapOf("width" to 640, "height" to 360))
        // The key flag alone lets a frame in, without an SPS.
        assertEquals(true, submit(0, 0, 0, 1, 0x41, 1, key = true))
        engine.call("decoder.destroy")
        assertEquals(mapOf("width" to 0, "height" to 0), engine.call("decoder.size").value)
        // After destroy, the size is 0 × 0 and a submit answers false, even for an IDR frame
        // flagged key.
        assertEquals(false, submit(0, 0, 0, 1, 0x65, 1, key = true))

        engine.call("decoder.create", mapOf("width" to 0, "height" to 0))
        // A width and height of 0 fall back to 1920 × 1080.
        assertEquals(mapOf("width" to 1920, "height" to 1080), engine.call("decoder.size").value)
        // The new decoder again refuses a bare slice until a key frame.
        assertEquals(false, submit(0, 0, 0, 1, 0x41, 1))
    }
}
