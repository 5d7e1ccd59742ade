// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val textureRegistry: TextureRegistry,
    )
}
