// Stand-in for the phone's screen projection service (a device, which Robolectric lacks): a
// Robolectric shadow of MediaProjectionManager, named in robolectric.properties.
package stubs.device

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import java.lang.reflect.Array
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Consent given (RESULT_OK) answers a projection of the screen; anything else, none. */
@Implements(MediaProjectionManager::class)
class ShadowScreenProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? {
        // resultData goes unread here. The platform takes the projection from that intent's extras
        // and answers null when it carries none.
        if (resultCode != Activity.RESULT_OK) return null
        // The system's side of the projection, which does nothing here: each call answers its
        // type's default value.
        val system = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            val type = method.returnType
            if (type.isPrimitive && type != Void.TYPE) Array.get(Array.newInstance(type, 1), 0) else null
        }
        return MediaProjection(RuntimeEnvironment.getApplication(), system as IMediaProjection)
    }
}
