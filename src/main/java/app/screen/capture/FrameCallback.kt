/*
 * Carries each frame that ScreenEncoder encodes, or a drain failure, to its consumer.
 */
package app.screen.capture

/** Receives what ScreenEncoder encodes, on the encoder's own thread. */
interface FrameCallback {
    fun onFrameEncoded(payload: ByteArray, isKeyFrame: Boolean, timestampUs: Long)
    fun onError(message: String)
}
