/*
 * Reports the end of setLocalDescription through shared Ref holders. done becomes true on success
 * and on failure, and failure holds a message only if the set failed, so callers should check
 * failure once done is true.
 */
package cn.fendatec.app.ui.emergency

import kotlin.jvm.internal.Ref
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetLocalDescriptionObserver(
    private val done: Ref.BooleanRef,
    private val failure: Ref.ObjectRef<String?>
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit

    override fun onCreateFailure(message: String?) = Unit

    override fun onSetSuccess() {
        done.element = true
    }

    override fun onSetFailure(message: String?) {
        failure.element = message ?: "Unknown setLocalDescription failure"
        done.element = true
    }
}
