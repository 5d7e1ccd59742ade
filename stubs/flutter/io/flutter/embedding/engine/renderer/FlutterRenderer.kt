// Stand-in for Flutter's embedding (the engine is the host that loads this plug-in): only what
// ScreenCapturePlugin uses.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.view.TextureRegistry

/** The engine's texture registry: each producer holds a real Surface under a texture id of its own. */
class FlutterRenderer : TextureRegistry {
    private var nextId = 0L

    override fun createSurfaceProducer(): TextureRegistry.SurfaceProducer =
        object : TextureRegistry.SurfaceProducer {
            private val id = nextId++
            private val texture = SurfaceTexture(false)
            private val surface = Surface(texture)

            override fun id() = id
            override fun setSize(width: Int, height: Int) = texture.setDefaultBufferSize(width, height)
            override fun getSurface() = surface
            override fun release() {
                surface.release()
                texture.release()
            }
        }
}
