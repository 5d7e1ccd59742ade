// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.plugin.common

/**
 * One end of the engine's link between the platform and Dart: a message sent on a channel reaches
 * the handler set under that channel's name at the other end, with the sender's reply.
 */
class BinaryMessenger private constructor(peer: BinaryMessenger?) {
    /** The other end: the Dart side of the platform's messenger, and back. */
    val peer: BinaryMessenger = peer ?: BinaryMessenger(this)
    private val handlers = HashMap<String, (Any?, MethodChannel.Result?) -> Unit>()

    constructor() : this(null)

    fun setMessageHandler(channel: String, handler: ((Any?, MethodChannel.Result?) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** With no handler at the other end, the reply is notImplemented, as Flutter answers then. */
    fun send(channel: String, message: Any?, reply: MethodChannel.Result?) {
        val handler = peer.handlers[channel]
        // Objects pass unencoded, and the handler runs at once in the caller. Flutter's messenger
        // carries encoded bytes and replies later.
        if (handler == null) reply?.notImplemented() else handler(message, reply)
    }
}
