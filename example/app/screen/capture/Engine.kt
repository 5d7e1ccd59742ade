/*
 * Lets a Robolectric test play both Flutter's host and the Dart side. The constructor links two
 * messengers, attaches ScreenCapturePlugin to one end and builds a live activity. Calls leave from
 * the peer end on the plug-in's method channel, and their replies land in an Answer. listen()
 * subscribes that same peer end to the packet event channel and collects every packet. A test
 * attaches the activity before any capture, calls answerConsent after capture.start has launched
 * its dialog, and then calls runFor so that main-thread work can happen.
 */
package app.screen.capture

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's part for the example and the tests (it attaches the plug-in to the
 * stand-in engine and to a Robolectric activity), and the Dart side's (calls and packets by
 * channel name).
 */
class Engine {
    /**
     * The plug-in's end of the link. call and listen speak from its peer, the Dart side's end.
     */
    private val messenger = BinaryMessenger()
    val plugin = ScreenCapturePlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, FlutterRenderer())
    /**
     * setup() brings the activity up to resumed, so that it can launch the consent dialog for a
     * result.
     */
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    /**
     * listen() appends every packet here in arrival order. Tests read it from an index or clear
     * it.
     */
    val packets = ArrayList<ByteArray>()

    init {
        plugin.onAttachedToEngine(binding)
    }

    fun attachActivity() = plugin.onAttachedToActivity(activityBinding)

    /**
     * The Answer comes back at once. It holds a reply only after the plug-in gives one: for
     * capture.start, that is after answerConsent.
     */
    fun call(method: String, arguments: Map<String, Any>? = null) =
        Answer().also { MethodChannel(messenger.peer, "ru.anyremote/video").invokeMethod(method, arguments, it) }

    fun listen() {
        // The handler is set before the listen message goes out, so that packets sent as soon as
        // the stream opens are not lost.
        messenger.peer.setMessageHandler(PACKETS) { packet, _ -> packets += packet as ByteArray }
        // The event channel's protocol: a MethodCall named listen starts the stream. No reply is
        // wanted.
        messenger.peer.send(PACKETS, MethodCall("listen", null), null)
    }

    /** Answers the consent dialog that capture.start opened, as the user would. */
    fun answerConsent(resultCode: Int) {
        // This takes the next activity started for a result out of Robolectric's queue. If
        // capture.start launched none, it is null and the next line throws.
        val asked = shadowOf(activity).nextStartedActivityForResult
        activityBinding.onActivityResult(asked.requestCode, resultCode, Intent())
    }

    /** Runs what the plug-in posts to the main thread for [ms], or until [done]. */
    fun runFor(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            // idle() runs every task due on the main looper. The 5 ms sleep gives threads such as
            // the encoder's drain time between rounds, so runFor(500) makes about 100 rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** What the Dart side gets back from a call. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            value = errorMessage
        }

        override fun notImplemented() {
            error = NOT_IMPLEMENTED
        }

        override fun toString() = if (error == null) "$value" else "error $error: $value"
    }

    companion object {
        /** The arguments of a decoder.submit: an H.264 frame given byte by byte, and its key flag. */
        fun frame(vararg bytes: Int, key: Boolean = false) =
            mapOf("data" to ByteArray(bytes.size) { bytes[it].toByte() }, "key" to key)

        /**
         * The event channel that packets arrive on. The method channel has the same name without
         * /packets.
         */
        const val PACKETS = "ru.anyremote/video/packets"
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
