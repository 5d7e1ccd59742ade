/*
 * Checks the answers that need no capture: fixed capability values and notImplemented for an
 * unknown decoder method. It also checks that canCapture follows the activity through attach,
 * config-change detach and reattach. Finally it checks that the method channel loses its handler
 * when the plug-in detaches from the engine.
 */
package app.screen.capture

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val engine = Engine()

    @Test
    fun answersWhatItCanDo() {
        assertEquals(true, engine.call("available").value)
        assertEquals(true, engine.call("canDecode").value)
        assertEquals("MediaCodec (аппаратный)", engine.call("encoderName").value)
        assertEquals(emptyList<Any>(), engine.call("monitors").value)
        assertEquals(Engine.NOT_IMPLEMENTED, engine.call("decoder.unknown").error)
    }

    @Test
    fun canCaptureFollowsTheActivity() {
        assertEquals(false, engine.call("canCapture").value)
        engine.attachActivity()
        assertEquals(true, engine.call("canCapture").value)
        // During a configuration change, canCapture is false until reattach.
        engine.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals(false, engine.call("canCapture").value)
        engine.plugin.onReattachedToActivityForConfigChanges(engine.activityBinding)
        assertEquals(true, engine.call("canCapture").value)
    }

    @Test
    fun detachingFromTheEngineLeavesTheChannelWithoutHandler() {
        engine.plugin.onDetachedFromEngine(engine.binding)
        // The messenger answers notImplemented only when no handler is set, so this shows the
        // plug-in cleared its handler.
        assertEquals(Engine.NOT_IMPLEMENTED, engine.call("available").error)
    }
}
