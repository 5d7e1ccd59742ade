// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** The activity that the engine runs in, and the results that reach it. */
class ActivityPluginBinding(val activity: Activity) {
    /**
     * Here, onActivityResult stops at the first listener that answers true. Flutter's engine calls
     * every listener and answers whether any did.
     */
    private val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners += listener
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners -= listener
    }

    /** As the engine does: the result goes to each listener in turn until one takes it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }
}
