/*
 * Stores the result of creating an SDP session description in shared Ref holders that the caller
 * reads after the callback. Callbacks for setting a description are ignored.
 */
package cn.fendatec.app.ui.emergency

import kotlin.jvm.internal.Ref
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateSdpObserver(
    private val success: Ref.ObjectRef<SessionDescription?>,
    private val failure: Ref.ObjectRef<String?>
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        success.element = sessionDescription
    }

    override fun onCreateFailure(message: String?) {
        // A null message is replaced, so failure is non-null whenever creation fails.
        failure.element = message ?: "Unknown SDP creation failure"
    }

    override fun onSetSuccess() = Unit

    override fun onSetFailure(message: String?) = Unit
}
