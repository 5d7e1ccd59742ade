// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.plugin.common

/** Method calls by name over [messenger], answered through a [Result]. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // An exception in the handler reaches the caller here. Flutter catches it and answers an
        // error with code "error".
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply -> h.onMethodCall(message as MethodCall, reply ?: NoReply) }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }

    /** Takes the answer to a call whose sender waits for none. */
    private object NoReply : Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
