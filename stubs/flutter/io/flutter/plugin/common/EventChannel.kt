// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.plugin.common

/**
 * A stream of events over [messenger]: the Dart side's "listen" call hands the stream handler a
 * sink whose events go to the Dart side's handler on the same channel; "cancel" ends it.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Only success exists here. Flutter's EventSink also has error and endOfStream.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> h.onListen(call.arguments, EventSink { messenger.send(name, it, null) })
                    "cancel" -> h.onCancel(call.arguments)
                }
                reply?.success(null)
            }
        })
    }
}
