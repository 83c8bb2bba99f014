/*
 * Passes WebRTC peer connection callbacks on to AudioCallManager state. Connection state changes
 * set _callConnected, each gathered ICE candidate is sent to the peer as an "ice" CallSignal, and
 * an incoming video track is published in _remoteVideoTrack. The ICE and peer connection state
 * callbacks both write the same flag, so whichever reports last wins.
 */
package cn.fendatec.app.ui.emergency

import android.util.Log
import kotlinx.coroutines.launch
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class PeerConnectionObserver(
    private val manager: AudioCallManager
) : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

    /**
     * CONNECTED and COMPLETED set the flag, while FAILED, DISCONNECTED and CLOSED clear it. Other
     * states, such as CHECKING, leave it unchanged.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        when (newState) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> manager._callConnected.value = true

            PeerConnection.IceConnectionState.FAILED,
            PeerConnection.IceConnectionState.DISCONNECTED,
            PeerConnection.IceConnectionState.CLOSED -> manager._callConnected.value = false

            else -> Unit
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

    override fun onIceCandidate(candidate: IceCandidate) {
        // The callback cannot suspend, so the send is launched in signalingScope. A failed send is
        // only logged and the candidate is not sent again.
        manager.signalingScope.launch {
            manager.sendSignal(
                CallSignal(
                    type = "ice",
                    media = manager.activeMedia,
                    candidate = candidate.sdp,
                    sdpMid = candidate.sdpMid,
                    sdpMLineIndex = candidate.sdpMLineIndex
                ).toJson()
            ).onFailure { error ->
                Log.w(manager.tag, "Failed to send ICE candidate", error)
            }
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onAddStream(stream: MediaStream) = Unit

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(dataChannel: DataChannel) = Unit

    override fun onRenegotiationNeeded() = Unit

    /**
     * Audio tracks are ignored. onTrack below makes the same check, so either callback alone is
     * enough to publish the remote video track.
     */
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        val track = receiver.track() as? VideoTrack
        if (track != null) {
            manager._remoteVideoTrack.value = track
        }
    }

    /**
     * Here only CONNECTED sets the flag, and NEW and CONNECTING leave it unchanged.
     */
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> manager._callConnected.value = true
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.DISCONNECTED,
            PeerConnection.PeerConnectionState.CLOSED -> manager._callConnected.value = false

            else -> Unit
        }
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) = Unit

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit

    override fun onTrack(transceiver: RtpTransceiver) {
        val track = transceiver.receiver.track() as? VideoTrack
        if (track != null) {
            manager._remoteVideoTrack.value = track
        }
    }
}
