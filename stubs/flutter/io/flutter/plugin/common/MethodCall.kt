// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.plugin.common

/**
 * Here, argument() gives null for arguments that are neither null nor a map. Flutter's throws
 * ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, as the Dart side sends them. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
