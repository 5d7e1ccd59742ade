// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    fun createSurfaceProducer(): SurfaceProducer

    /** A texture that Flutter shows, drawn through its Surface. */
    interface SurfaceProducer {
        fun id(): Long
        fun setSize(width: Int, height: Int)
        fun getSurface(): Surface
        fun release()
    }
}
