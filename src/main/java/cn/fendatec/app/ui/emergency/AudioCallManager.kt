/*
 * Runs a voice or video call over signaling and frame callbacks supplied by the caller. Audio
 * travels as raw 16-bit PCM frames through sendAudioFrame, and video calls also send CameraX JPEG
 * frames through sendVideoFrame. Call setup is a JSON exchange of offer, answer, reject, end and
 * ice messages built with CallSignal. The start and accept methods first tear down earlier state,
 * then route audio to the speaker, start PCM capture and playback and, for video, the camera
 * analyzer, and only then send their signal. A WebRTC PeerConnection is built lazily when a remote
 * SDP is applied, and every WebRTC call runs on one single-thread executor that blocks the caller
 * until it finishes. StateFlows expose microphone, camera, connection and incoming-offer state
 * plus the latest frames, and release must come last because it shuts down the executors and
 * scopes.
 */
package cn.fendatec.app.ui.emergency

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Each send callback reports failure through its Result instead of throwing. sendSignal receives a
 * CallSignal JSON string, and the two frame callbacks receive a sequence number, a wall-clock
 * millisecond timestamp and the payload bytes.
 */
class AudioCallManager(
    context: Context,
    internal val sendSignal: suspend (String) -> Result<Unit>,
    private val sendAudioFrame: suspend (Int, Long, ByteArray) -> Result<Unit>,
    internal val sendVideoFrame: suspend (Int, Long, ByteArray) -> Result<Unit>
) {
    /**
     * Only the application context is kept. It is used for permission checks, WebRTC
     * initialization and CameraX.
     */
    private val appContext = context.applicationContext
    /**
     * This is null when the service is unavailable, and every audio-routing helper then does
     * nothing.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    internal val tag = "AudioCallManager"
    /**
     * Every WebRTC object is created, used and disposed on this single thread. runOnExecutor
     * submits work to it and waits, so those calls are serialized.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Supervisor scopes keep one failed child from cancelling the others. signalingScope sends ICE
     * candidates and video frames, and pcmScope runs the blocking PCM capture and playback loops.
     * Only release cancels them.
     */
    internal val signalingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pcmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * This is true only when the current factory was built with the EGL-backed video encoder and
     * decoder. An audio-only factory is rebuilt before WebRTC is used for video.
     */
    private var peerConnectionFactorySupportsVideo = false
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var eglBase: EglBase? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * These fields drive the CameraX path for video calls, which is separate from the WebRTC
     * capturer above. lensFacing survives restarts, so switchCamera and the bind fallback decide
     * which lens the next capture uses.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraLifecycleOwner: CallCameraLifecycleOwner? = null
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var videoSendJob: Job? = null
    /**
     * The counter goes up once per video frame handed to sendVideoFrame and is reset to 0 whenever
     * capture restarts.
     */
    internal var videoSequence = 0
    /**
     * Time of the last frame accepted for sending. It is compared with VIDEO_FRAME_INTERVAL_MS to
     * throttle frames.
     */
    private var lastVideoFrameSentMs = 0L
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    private var pcmAudioRecord: AudioRecord? = null
    private var pcmAudioTrack: android.media.AudioTrack? = null
    private var pcmCaptureJob: Job? = null
    private var pcmPlaybackJob: Job? = null
    /**
     * Counts full PCM frames sent since the last startPcmAudio, which resets it to 0.
     */
    private var pcmSequence = 0
    /**
     * The queue holds at most 4 remote frames, about 80 ms of 20 ms frames. It is replaced on
     * every start and stop, so a closed channel is never reused.
     */
    private var playbackQueue = Channel<ByteArray>(PCM_PLAYBACK_QUEUE_CAPACITY)

    /**
     * Besides driving the UI, this flag gates the PCM capture loop: while it is false, no
     * microphone data is read or sent.
     */
    private val _localAudioEnabled = MutableStateFlow(false)
    val localAudioEnabled: StateFlow<Boolean> = _localAudioEnabled.asStateFlow()

    /**
     * This flag also gates the CameraX analyzer, which sends nothing while it is false.
     */
    private val _localVideoEnabled = MutableStateFlow(false)
    val localVideoEnabled: StateFlow<Boolean> = _localVideoEnabled.asStateFlow()

    /**
     * Set true when an answer arrives, when an incoming call is accepted, or when WebRTC ICE
     * reaches CONNECTED or COMPLETED. Remote frames are dropped while it is false.
     */
    internal val _callConnected = MutableStateFlow(false)
    val callConnected: StateFlow<Boolean> = _callConnected.asStateFlow()

    /**
     * Non-null while an offer waits for accept or reject, and holds the offered media type.
     */
    private val _incomingCallMedia = MutableStateFlow<CallMediaType?>(null)
    val incomingCallMedia: StateFlow<CallMediaType?> = _incomingCallMedia.asStateFlow()

    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    internal val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    /**
     * These hold the latest JPEG produced locally for preview and the latest JPEG received from
     * the peer. Each new frame replaces the previous one.
     */
    private val _localVideoFrame = MutableStateFlow<ByteArray?>(null)
    val localVideoFrame: StateFlow<ByteArray?> = _localVideoFrame.asStateFlow()

    private val _remoteVideoFrame = MutableStateFlow<ByteArray?>(null)
    val remoteVideoFrame: StateFlow<ByteArray?> = _remoteVideoFrame.asStateFlow()

    /**
     * Media of the current or last call. It decides which remote frames are accepted and which
     * setup path runs.
     */
    internal var activeMedia = CallMediaType.AUDIO
    /**
     * Remote ICE candidates are applied directly only after a remote description is set. Before
     * that they are buffered in pendingIceCandidates and flushed once it is set.
     */
    private var remoteDescriptionSet = false
    /**
     * Set only for a VIDEO offer that carried both an SDP and its type. Accepting such an offer
     * answers with a WebRTC SDP instead of a plain answer signal.
     */
    private var pendingRemoteOffer: SessionDescription? = null
    private var pendingOfferMedia: CallMediaType? = null
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    /**
     * A permanent focus loss ends the call locally without sending an end signal. A transient loss
     * only mutes the microphone, which also pauses PCM capture. Other focus changes are ignored.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> stopLocalCall()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> setMicrophoneEnabled(false)
        }
    }

    /**
     * Null until a video-capable factory has created the EglBase.
     */
    val eglContext: EglBase.Context?
        get() = eglBase?.eglBaseContext

    /**
     * The four public entry points only pick the media type. startOutgoingCall and
     * acceptIncomingCall hold the actual sequence.
     */
    suspend fun startOutgoingAudioCall(): Result<Unit> =
        startOutgoingCall(CallMediaType.AUDIO)

    suspend fun startOutgoingVideoCall(): Result<Unit> =
        startOutgoingCall(CallMediaType.VIDEO)

    suspend fun acceptIncomingAudioCall(): Result<Unit> =
        acceptIncomingCall(CallMediaType.AUDIO)

    suspend fun acceptIncomingVideoCall(): Result<Unit> =
        acceptIncomingCall(CallMediaType.VIDEO)

    /**
     * The pending offer's media is preferred, so the reject names what was offered; activeMedia is
     * used when no offer is pending. Local teardown happens before the signal is sent, so a failed
     * send still leaves the call stopped and is reported only through the returned Result.
     */
    suspend fun rejectIncomingCall(): Result<Unit> {
        val media = pendingOfferMedia ?: activeMedia
        pendingRemoteOffer = null
        pendingOfferMedia = null
        _incomingCallMedia.value = null
        _callConnected.value = false
        stopPcmAudio()
        stopTcpVideoCapture()
        closePeerConnection()
        resetAudioRouting()
        return sendSignal(CallSignal(type = "reject", media = media).toJson())
    }

    /**
     * activeMedia is read before teardown. Everything is then stopped locally and an end signal is
     * sent; as with reject, the teardown does not depend on the send succeeding.
     */
    suspend fun endCall(): Result<Unit> {
        val media = activeMedia
        _localAudioEnabled.value = false
        _localVideoEnabled.value = false
        _callConnected.value = false
        pendingRemoteOffer = null
        pendingOfferMedia = null
        _incomingCallMedia.value = null
        stopPcmAudio()
        stopTcpVideoCapture()
        closePeerConnection()
        resetAudioRouting()
        return sendSignal(CallSignal(type = "end", media = media).toJson())
    }

    /**
     * Same teardown as endCall but without any signal to the peer. The focus listener uses it on a
     * permanent focus loss.
     */
    fun stopLocalCall() {
        _localAudioEnabled.value = false
        _localVideoEnabled.value = false
        _callConnected.value = false
        pendingRemoteOffer = null
        pendingOfferMedia = null
        _incomingCallMedia.value = null
        stopPcmAudio()
        stopTcpVideoCapture()
        closePeerConnection()
        resetAudioRouting()
    }

    /**
     * Parses one signaling message, updates state and returns the parsed signal to the caller.
     * Types other than offer, answer, reject, end and ice are ignored.
     */
    suspend fun onRemoteSignal(text: String): CallSignal {
        val signal = CallSignal.fromJson(text)
        when (signal.type) {
            "offer" -> {
                // An offer without a media field is treated as audio. The offer only records
                // state; no media starts until one of the accept methods runs.
                val media = signal.media ?: CallMediaType.AUDIO
                activeMedia = media
                _incomingCallMedia.value = media
                pendingOfferMedia = media
                // Audio calls use PCM frames only, so any SDP in an audio offer is discarded.
                if (media == CallMediaType.AUDIO) {
                    pendingRemoteOffer = null
                } else {
                    // If the SDP or its type is blank, the offer is stored without an SDP.
                    // Accepting it then sends a plain answer signal, as for audio.
                    pendingRemoteOffer = if (!signal.sdp.isNullOrBlank() && !signal.sdpType.isNullOrBlank()) {
                        SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(signal.sdpType),
                            signal.sdp
                        )
                    } else {
                        null
                    }
                }
            }
            "answer" -> {
                // A media field in the answer overrides the locally chosen media before the branch
                // below is picked.
                signal.media?.let { activeMedia = it }
                // For AUDIO and VIDEO, an answer only marks the call connected, since both run
                // over the frame callbacks. Any other media value applies the answer's SDP to the
                // peer connection and flushes the buffered ICE candidates.
                if (activeMedia == CallMediaType.AUDIO || activeMedia == CallMediaType.VIDEO) {
                    _callConnected.value = true
                } else {
                    val remoteSdp = signal.sdp
                    val type = signal.sdpType
                    if (!remoteSdp.isNullOrBlank() && !type.isNullOrBlank()) {
                        setRemoteDescription(
                            SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(type),
                                remoteSdp
                            )
                        )
                        remoteDescriptionSet = true
                        flushPendingIceCandidates()
                    }
                }
            }
            "reject", "end" -> {
                // The peer ended or refused the call. This is the same local teardown as
                // stopLocalCall, with no reply.
                _localAudioEnabled.value = false
                _localVideoEnabled.value = false
                _callConnected.value = false
                pendingRemoteOffer = null
                pendingOfferMedia = null
                _incomingCallMedia.value = null
                stopPcmAudio()
                stopTcpVideoCapture()
                closePeerConnection()
                resetAudioRouting()
            }
            "ice" -> {
                // Candidates that lack the candidate line, the mid or the m-line index are dropped
                // silently.
                val candidate = toIceCandidateOrNull(signal)
                if (candidate != null) {
                    val pc = peerConnection
                    // Candidates are queued until a peer connection exists and has a remote
                    // description. The paths that set a remote description flush them afterwards,
                    // and closePeerConnection discards them.
                    if (pc != null && remoteDescriptionSet) {
                        runOnExecutor {
                            pc.addIceCandidate(candidate)
                        }
                    } else {
                        pendingIceCandidates += candidate
                    }
                }
            }
        }
        return signal
    }

    /**
     * Updating the flag first is what pauses or resumes PCM capture. The WebRTC audio track, when
     * present, is toggled on the executor, and a failure there is only logged.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        _localAudioEnabled.value = enabled
        runCatching {
            runOnExecutor {
                audioTrack?.setEnabled(enabled)
            }
        }.onFailure { error ->
            Log.w(tag, "Failed to toggle microphone", error)
        }
    }

    /**
     * Called once per received PCM frame. Empty frames are ignored, as are frames that arrive
     * before the call is connected or during a call of other media.
     */
    fun onRemoteAudioFrame(payload: ByteArray) {
        if (activeMedia != CallMediaType.AUDIO && activeMedia != CallMediaType.VIDEO) return
        if (!_callConnected.value || payload.isEmpty()) return
        val queued = playbackQueue.trySend(payload)
        // When the queue is full, drop the oldest frame to make room for the newest one.
        if (queued.isFailure) {
            // Example: with 4 frames queued, the oldest is taken and discarded and the new one
            // takes its place, so at most 4 frames wait for playback. If the playback loop drains
            // a slot in between, the second send still succeeds.
            playbackQueue.tryReceive()
            playbackQueue.trySend(payload)
        }
    }

    /**
     * Only the newest remote JPEG is kept, and the UI reads it from remoteVideoFrame.
     */
    fun onRemoteVideoFrame(payload: ByteArray) {
        if (activeMedia != CallMediaType.VIDEO || !_callConnected.value || payload.isEmpty()) return
        _remoteVideoFrame.value = payload
    }

    /**
     * Ignored outside VIDEO calls. Disabling keeps the camera bound, but the analyzer stops
     * sending and the preview frame is cleared. The WebRTC track, if any, is toggled too.
     */
    fun setCameraEnabled(enabled: Boolean) {
        if (activeMedia != CallMediaType.VIDEO) return
        _localVideoEnabled.value = enabled
        if (!enabled) {
            _localVideoFrame.value = null
        }
        runCatching {
            runOnExecutor { videoTrack?.setEnabled(enabled) }
        }.onFailure { error ->
            Log.w(tag, "Failed to toggle camera", error)
        }
    }

    /**
     * In a VIDEO call the CameraX lens is flipped. If the camera is on, capture restarts with the
     * new lens while the last frames stay visible; if it is off, the new lens is used at the next
     * start.
     */
    fun switchCamera() {
        if (activeMedia == CallMediaType.VIDEO) {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            if (_localVideoEnabled.value) {
                startTcpVideoCapture()
            }
            return
        }

        // Outside VIDEO calls only a WebRTC camera capturer can be switched, and without one this
        // does nothing.
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        runCatching {
            runOnExecutor { capturer.switchCamera(null) }
        }.onFailure { error ->
            Log.w(tag, "Failed to switch camera", error)
        }
    }

    /**
     * Final teardown. Each dispose is wrapped so one failure does not skip the rest. Once the
     * scopes are cancelled and the executors shut down, the manager cannot start another call,
     * because runOnExecutor would have new work rejected.
     */
    fun release() {
        stopPcmAudio()
        stopTcpVideoCapture()
        closePeerConnection()
        resetAudioRouting()
        runCatching { audioSource?.dispose() }
        audioSource = null
        runCatching { peerConnectionFactory?.dispose() }
        peerConnectionFactory = null
        peerConnectionFactorySupportsVideo = false
        runCatching { eglBase?.release() }
        eglBase = null
        signalingScope.cancel()
        pcmScope.cancel()
        executor.shutdown()
        cameraExecutor.shutdown()
    }

    /**
     * Clears leftover state, chooses the media, routes audio and starts local media, and only then
     * sends an offer that carries just the media type, with no SDP. Any exception rolls everything
     * back, including a SecurityException thrown by the start helpers for a missing permission.
     * The peer receives no signal in that case.
     */
    private suspend fun startOutgoingCall(media: CallMediaType): Result<Unit> {
        val result = runCatching {
            prepareForOutgoingCall(media)
            activeMedia = media
            configureAudioForCall()
            // startPcmAudio sets the microphone flag itself, so the audio branch needs no flag
            // updates.
            if (media == CallMediaType.AUDIO) {
                startPcmAudio()
                sendSignal(CallSignal(type = "offer", media = media).toJson()).getOrThrow()
            } else {
                // Both flags are set before capture starts, because the PCM loop and the camera
                // analyzer only send while they are true.
                _localAudioEnabled.value = true
                _localVideoEnabled.value = true
                _incomingCallMedia.value = null
                startPcmAudio()
                startTcpVideoCapture()
                sendSignal(CallSignal(type = "offer", media = media).toJson()).getOrThrow()
            }
        }

        result.exceptionOrNull()?.let { error ->
            Log.e(tag, "Failed to start ${media.name.lowercase()} call", error)
            _localAudioEnabled.value = false
            _localVideoEnabled.value = false
            _callConnected.value = false
            stopPcmAudio()
            stopTcpVideoCapture()
            closePeerConnection()
            resetAudioRouting()
        }
        return result
    }

    /**
     * The pending offer's media overrides the requested one, so accepting a VIDEO offer as audio
     * still starts video. On success the pending offer is cleared and the call is marked connected
     * at once, without waiting for media or ICE.
     */
    private suspend fun acceptIncomingCall(expectedMedia: CallMediaType): Result<Unit> {
        val media = pendingOfferMedia ?: expectedMedia
        val remoteOffer = pendingRemoteOffer
        val result = runCatching {
            activeMedia = media
            configureAudioForCall()
            if (media == CallMediaType.AUDIO) {
                startPcmAudio()
                sendSignal(CallSignal(type = "answer", media = media).toJson()).getOrThrow()
            } else {
                _localAudioEnabled.value = true
                _localVideoEnabled.value = true
                startPcmAudio()
                startTcpVideoCapture()
                // With a stored SDP offer, setRemoteDescription creates the peer connection
                // lazily, the buffered ICE candidates are applied and createAnswer sends the SDP
                // answer. Without one, a plain answer signal is sent.
                if (remoteOffer != null) {
                    setRemoteDescription(remoteOffer)
                    remoteDescriptionSet = true
                    flushPendingIceCandidates()
                    createAnswer(media).getOrThrow()
                } else {
                    sendSignal(CallSignal(type = "answer", media = media).toJson()).getOrThrow()
                }
            }
            pendingRemoteOffer = null
            pendingOfferMedia = null
            _incomingCallMedia.value = null
            _callConnected.value = true
        }

        // The rollback matches startOutgoingCall. The pending offer fields are left as they were,
        // so the offer can still be rejected with its media.
        result.exceptionOrNull()?.let { error ->
            Log.e(tag, "Failed to accept ${media.name.lowercase()} call", error)
            _localAudioEnabled.value = false
            _localVideoEnabled.value = false
            _callConnected.value = false
            stopPcmAudio()
            stopTcpVideoCapture()
            closePeerConnection()
            resetAudioRouting()
        }
        return result
    }

    /**
     * The factory is reused when it exists and either video is not needed or it already supports
     * video, so a video factory also serves audio calls. Otherwise the peer connection built from
     * the old factory is closed before that factory is disposed, and a new one is created.
     */
    private fun ensurePeerConnectionFactory(enableVideo: Boolean) {
        if (peerConnectionFactory != null && (!enableVideo || peerConnectionFactorySupportsVideo)) {
            return
        }
        if (peerConnection != null) {
            closePeerConnection()
        }
        runCatching { peerConnectionFactory?.dispose() }
        peerConnectionFactory = null
        peerConnectionFactorySupportsVideo = false

        initializePeerConnectionFactory(enableVideo)
    }

    /**
     * The EglBase is created only for video and is kept across factories until release.
     */
    private fun initializePeerConnectionFactory(enableVideo: Boolean) {
        if (enableVideo && eglBase == null) {
            eglBase = EglBase.create()
        }

        // PeerConnectionFactory.initialize is process-wide. The companion flag and lock make it
        // run once per process, shared by all manager instances.
        synchronized(factoryInitLock) {
            if (!factoryInitialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                factoryInitialized = true
            }
        }

        // Each new factory gets its own Java audio device module, with the hardware echo canceller
        // and noise suppressor requested.
        val audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        val options = PeerConnectionFactory.Options().apply {
            disableNetworkMonitor = !hasNetworkStatePermission()
        }
        val factoryBuilder = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(audioDeviceModule)

        // The encoder and decoder factories are bound to the EglBase created at the top. The error
        // is raised only if that EglBase is still missing.
        if (enableVideo) {
            val eglContext = eglBase?.eglBaseContext ?: error("EGL context not initialized")
            factoryBuilder
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
        }

        peerConnectionFactory = factoryBuilder.createPeerConnectionFactory()
        peerConnectionFactorySupportsVideo = enableVideo
    }

    /**
     * The factory is first matched to activeMedia; the peer connection itself is created once, and
     * later calls return early while it exists.
     */
    private fun ensurePeerConnection() {
        ensurePeerConnectionFactory(activeMedia == CallMediaType.VIDEO)
        if (peerConnection != null) return

        // With no ICE servers configured, no STUN or TURN server is contacted, so only the
        // device's own network addresses are offered as candidates.
        val iceServers = emptyList<PeerConnection.IceServer>()
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // The peer connection is created on the executor like every other WebRTC call. A null
        // result from the factory becomes an exception thrown out of runOnExecutor.
        peerConnection = runOnExecutor {
            peerConnectionFactory?.createPeerConnection(
                rtcConfig,
                object : PeerConnection.Observer {
                    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}

                    // Only the success states are handled; a disconnect or failure does not clear
                    // callConnected here.
                    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                        if (state == PeerConnection.IceConnectionState.CONNECTED ||
                            state == PeerConnection.IceConnectionState.COMPLETED
                        ) {
                            _callConnected.value = true
                        }
                    }

                    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

                    // This callback runs on a WebRTC thread while sendSignal suspends, so each
                    // candidate is sent from signalingScope. A failed send is only logged.
                    override fun onIceCandidate(candidate: IceCandidate?) {
                        if (candidate == null) return
                        signalingScope.launch {
                            sendSignal(
                                CallSignal(
                                    type = "ice",
                                    media = activeMedia,
                                    candidate = candidate.sdp,
                                    sdpMid = candidate.sdpMid,
                                    sdpMLineIndex = candidate.sdpMLineIndex
                                ).toJson()
                            ).onFailure { error ->
                                Log.w(tag, "Failed to send ICE candidate", error)
                            }
                        }
                    }

                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

                    override fun onAddStream(stream: MediaStream?) {}

                    override fun onRemoveStream(stream: MediaStream?) {}

                    override fun onDataChannel(channel: DataChannel?) {}

                    override fun onRenegotiationNeeded() {}

                    // Only remote video tracks are published, through remoteVideoTrack.
                    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                        val track = receiver?.track()
                        if (track is VideoTrack) {
                            _remoteVideoTrack.value = track
                        }
                    }
                }
            ) ?: error("Failed to create peer connection")
        }
    }

    /**
     * Calling this again is harmless: an existing track only has its enabled state synced with the
     * flag. The factory must already exist, and the new track is added to the peer connection only
     * if one is present.
     */
    private fun ensureLocalAudioTrack() {
        if (audioTrack != null) {
            audioTrack?.setEnabled(_localAudioEnabled.value)
            return
        }

        val factory = peerConnectionFactory ?: error("PeerConnectionFactory not initialized")
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource).apply {
            setEnabled(_localAudioEnabled.value)
        }
        runOnExecutor {
            peerConnection?.addTrack(audioTrack)
        }
    }

    /**
     * Works like ensureLocalAudioTrack but also needs the EglBase and a camera. Capture starts at
     * 640x480 and 24 fps before the track is created, and the track is published through
     * localVideoTrack.
     */
    private fun ensureLocalVideoTrack() {
        if (videoTrack != null) {
            videoTrack?.setEnabled(_localVideoEnabled.value)
            _localVideoTrack.value = videoTrack
            return
        }

        val factory = peerConnectionFactory ?: error("PeerConnectionFactory not initialized")
        val egl = eglBase ?: error("EGL context not initialized")
        val capturer = createCameraCapturer() ?: error("No camera is available")
        val helper = SurfaceTextureHelper.create("EmergencyVideoCapture", egl.eglBaseContext)
        val source = factory.createVideoSource(false)
        capturer.initialize(helper, appContext, source.capturerObserver)
        capturer.startCapture(640, 480, 24)
        val track = factory.createVideoTrack(VIDEO_TRACK_ID, source).apply {
            setEnabled(_localVideoEnabled.value)
        }

        // Fields are assigned only after every step above has succeeded, so closePeerConnection
        // sees either the whole set or none of it.
        videoCapturer = capturer
        surfaceTextureHelper = helper
        videoSource = source
        videoTrack = track
        _localVideoTrack.value = track
        runOnExecutor {
            peerConnection?.addTrack(track)
        }
    }

    /**
     * The first front-facing camera is tried first, then the first camera of any kind. distinct
     * stops the same device being tried twice when the first device is the front camera. Returns
     * null when no capturer can be created.
     */
    private fun createCameraCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(appContext)
        val deviceNames = enumerator.deviceNames
        val frontCamera = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        val fallbackCamera = deviceNames.firstOrNull()
        return listOfNotNull(frontCamera, fallbackCamera)
            .distinct()
            .firstNotNullOfOrNull { name ->
                runCatching { enumerator.createCapturer(name, null) }.getOrNull()
            }
    }

    /**
     * Creates and applies a local offer, then sends it with its SDP and canonical type. Failures
     * come back as a failed Result.
     */
    private suspend fun createOffer(media: CallMediaType): Result<Unit> = runCatching {
        val pc = peerConnection ?: error("Peer connection not ready")
        val offer = createSdp(pc, true, media)
        setLocalDescription(offer)
        sendSignal(
            CallSignal(
                type = "offer",
                media = media,
                sdpType = offer.type.canonicalForm(),
                sdp = offer.description
            ).toJson()
        ).getOrThrow()
    }

    /**
     * The answer side follows the same sequence as createOffer. The remote offer must already be
     * applied, as it is in acceptIncomingCall.
     */
    private suspend fun createAnswer(media: CallMediaType): Result<Unit> = runCatching {
        val pc = peerConnection ?: error("Peer connection not ready")
        val answer = createSdp(pc, false, media)
        setLocalDescription(answer)
        sendSignal(
            CallSignal(
                type = "answer",
                media = media,
                sdpType = answer.type.canonicalForm(),
                sdp = answer.description
            ).toJson()
        ).getOrThrow()
    }

    /**
     * Blocks the executor thread, and through runOnExecutor the caller's thread as well, until the
     * observer reports. A set failure is rethrown as IllegalStateException, which the Future then
     * wraps.
     */
    private suspend fun setLocalDescription(sdp: SessionDescription) {
        val pc = peerConnection ?: error("Peer connection not ready")
        runOnExecutor {
            var done = false
            var failure: String? = null
            pc.setLocalDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) {}

                    override fun onSetSuccess() {
                        done = true
                    }

                    override fun onCreateFailure(error: String?) {}

                    override fun onSetFailure(error: String?) {
                        failure = error
                        done = true
                    }
                },
                sdp
            )
            // Block the executor thread until WebRTC reports the outcome.
            while (!done) {
                Thread.sleep(20)
            }
            // Only onSetFailure assigns failure, so reaching here with null means the description
            // was applied.
            failure?.let { message -> throw IllegalStateException(message) }
        }
    }

    /**
     * The peer connection is created here if needed, so on the answering side applying the remote
     * offer is what brings WebRTC up.
     */
    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        ensurePeerConnection()
        val pc = peerConnection ?: error("Peer connection not ready")
        runOnExecutor {
            var done = false
            var failure: String? = null
            pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) {}

                    override fun onSetSuccess() {
                        done = true
                    }

                    override fun onCreateFailure(error: String?) {}

                    override fun onSetFailure(error: String?) {
                        failure = error
                        done = true
                    }
                },
                sdp
            )
            // Block the executor thread until WebRTC reports the outcome.
            while (!done) {
                Thread.sleep(20)
            }
            failure?.let { message -> throw IllegalStateException(message) }
        }
    }

    /**
     * Runs the create call on the executor and polls every 20 ms until the observer delivers a
     * description or an error. The caller then applies the result with setLocalDescription.
     */
    private suspend fun createSdp(
        pc: PeerConnection,
        offer: Boolean,
        media: CallMediaType
    ): SessionDescription =
        runOnExecutor {
            var success: SessionDescription? = null
            var failure: String? = null
            // Audio is always requested from the peer, and video only for VIDEO calls.
            val constraints = MediaConstraints().apply {
                mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
                if (media == CallMediaType.VIDEO) {
                    mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                }
            }

            val observer = object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription?) {
                    success = description
                }

                override fun onSetSuccess() {}

                override fun onCreateFailure(error: String?) {
                    failure = error ?: "Failed to create SDP"
                }

                override fun onSetFailure(error: String?) {}
            }

            if (offer) {
                pc.createOffer(observer, constraints)
            } else {
                pc.createAnswer(observer, constraints)
            }

            while (success == null && failure == null) {
                Thread.sleep(20)
            }
            // A null error message from WebRTC still ends as a failure, with a default text.
            success ?: error(failure ?: "Failed to create SDP")
        }

    /**
     * The queue is copied and cleared before the candidates are applied, so candidates that arrive
     * later are not mixed into this batch. Without a peer connection it returns at once and leaves
     * the queue as it is.
     */
    private suspend fun flushPendingIceCandidates() {
        val pc = peerConnection ?: return
        if (pendingIceCandidates.isEmpty()) return
        val candidates = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        runOnExecutor {
            candidates.forEach { pc.addIceCandidate(it) }
        }
    }

    /**
     * This runs on the executor, so disposal is ordered after any queued WebRTC work.
     * remoteDescriptionSet is reset and buffered candidates are dropped, so buffering starts over
     * for the next call. The EglBase and the factory are kept for reuse.
     */
    private fun closePeerConnection() {
        runCatching {
            runOnExecutor {
                peerConnection?.close()
                peerConnection?.dispose()
                peerConnection = null
                remoteDescriptionSet = false
                pendingIceCandidates.clear()
                audioTrack?.dispose()
                audioTrack = null
                audioSource?.dispose()
                audioSource = null
                _localVideoTrack.value = null
                _remoteVideoTrack.value = null
                videoTrack?.dispose()
                videoTrack = null
                // Errors from stopping or disposing the capturer are ignored, so the remaining
                // objects are still disposed.
                runCatching { videoCapturer?.stopCapture() }
                runCatching { videoCapturer?.dispose() }
                videoCapturer = null
                videoSource?.dispose()
                videoSource = null
                surfaceTextureHelper?.dispose()
                surfaceTextureHelper = null
            }
        }.onFailure { error ->
            Log.w(tag, "Failed to close peer connection", error)
        }
    }

    /**
     * A missing RECORD_AUDIO permission throws SecurityException before any state changes, and the
     * start and accept methods turn it into a failed Result. Any previous PCM session is stopped
     * first.
     */
    private fun startPcmAudio() {
        val permission = android.Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(appContext, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO permission is required")
        }

        stopPcmAudio()
        // Both buffers are at least four frames. A 640-byte frame is 320 16-bit mono samples,
        // which is 20 ms at 16 kHz, so the floor is 2560 bytes, or 80 ms.
        val captureBuffer = AudioRecord.getMinBufferSize(
            PCM_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(PCM_FRAME_BYTES * 4)
        val playbackBuffer = android.media.AudioTrack.getMinBufferSize(
            PCM_SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(PCM_FRAME_BYTES * 4)

        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            PCM_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            captureBuffer
        )
        // A recorder that did not initialize is released before the error is raised.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("AudioRecord failed to initialize")
        }

        val track = android.media.AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(playbackBuffer)
            .setTransferMode(android.media.AudioTrack.MODE_STREAM)
            .build()
        // Both objects are released on failure because neither has been stored in a field yet.
        if (track.state != android.media.AudioTrack.STATE_INITIALIZED) {
            record.release()
            track.release()
            error("AudioTrack failed to initialize")
        }

        pcmAudioRecord = record
        pcmAudioTrack = track
        // A fresh queue discards any frames left over from before this start.
        playbackQueue = Channel(PCM_PLAYBACK_QUEUE_CAPACITY)
        pcmSequence = 0
        // Set before recording starts so the capture loop sends from the first frame.
        _localAudioEnabled.value = true
        record.startRecording()
        track.play()

        // While the microphone flag is off, the loop only sleeps 20 ms per pass. Otherwise it
        // fills exactly one 640-byte frame, since read may return fewer bytes. A read of zero or
        // an error code ends the fill early, and that partial frame is dropped without using a
        // sequence number.
        pcmCaptureJob = pcmScope.launch {
            val buffer = ByteArray(PCM_FRAME_BYTES)
            while (isActive) {
                if (!_localAudioEnabled.value) {
                    delay(20)
                    continue
                }
                var offset = 0
                while (offset < buffer.size && isActive) {
                    val read = record.read(buffer, offset, buffer.size - offset)
                    if (read <= 0) break
                    offset += read
                }
                if (offset == buffer.size) {
                    // The buffer is reused for the next read, so a copy is sent.
                    val payload = buffer.copyOf()
                    val sequence = pcmSequence++
                    val result = sendAudioFrame(sequence, System.currentTimeMillis(), payload)
                    result.onFailure { error ->
                        Log.w(tag, "Failed to send PCM audio frame", error)
                    }
                }
            }
        }

        // Frames play in arrival order. The for loop suspends while the queue is empty and ends
        // when stopPcmAudio closes the channel. Cancellation is rethrown so the job ends as
        // cancelled, while any other error stops playback with only a log line.
        pcmPlaybackJob = pcmScope.launch {
            try {
                for (frame in playbackQueue) {
                    track.write(frame, 0, frame.size)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(tag, "PCM playback stopped unexpectedly", error)
            }
        }
    }

    /**
     * Can be called when nothing is running. The jobs are cancelled and the queue closed before
     * the recorder and player are released, and each release step is wrapped so one failure does
     * not skip the rest. The queue is replaced at once, so onRemoteAudioFrame never sends into a
     * closed channel.
     */
    private fun stopPcmAudio() {
        pcmCaptureJob?.cancel()
        pcmCaptureJob = null
        pcmPlaybackJob?.cancel()
        pcmPlaybackJob = null
        playbackQueue.close()
        playbackQueue = Channel(PCM_PLAYBACK_QUEUE_CAPACITY)

        runCatching { pcmAudioRecord?.stop() }
        runCatching { pcmAudioRecord?.release() }
        pcmAudioRecord = null
        runCatching { pcmAudioTrack?.stop() }
        runCatching { pcmAudioTrack?.flush() }
        runCatching { pcmAudioTrack?.release() }
        pcmAudioTrack = null
    }

    /**
     * A missing CAMERA permission throws SecurityException. Capture restarts without clearing the
     * displayed frames, and the frame counter and throttle are reset. The analyzer is bound later,
     * once the CameraX provider is ready; binding errors never reach the caller and only turn the
     * camera flag off.
     */
    private fun startTcpVideoCapture() {
        val permission = android.Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(appContext, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("CAMERA permission is required")
        }

        stopTcpVideoCapture(clearFrames = false)
        // A private lifecycle owner, moved straight to RESUMED, lets CameraX run independently of
        // any Activity lifecycle.
        val lifecycle = CallCameraLifecycleOwner()
        lifecycle.start()
        cameraLifecycleOwner = lifecycle
        videoSequence = 0
        lastVideoFrameSentMs = 0L

        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        // The listener runs on the main executor, where CameraX binding has to happen.
        providerFuture.addListener({
            runCatching {
                val provider = providerFuture.get()
                cameraProvider = provider
                // Frames are requested at about 320x240 and only the latest is kept, so slow
                // analysis drops frames instead of queueing them.
                val analysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(320, 240))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(cameraExecutor) { image ->
                    try {
                        val now = System.currentTimeMillis()
                        // Throttle: a frame less than 125 ms after the last sent one is skipped,
                        // which allows at most 8 frames per second. Nothing is sent while the
                        // camera flag is off.
                        if (!_localVideoEnabled.value || now - lastVideoFrameSentMs < VIDEO_FRAME_INTERVAL_MS) {
                            return@setAnalyzer
                        }
                        // While the previous frame is still being sent, new frames are dropped
                        // rather than queued.
                        if (videoSendJob?.isActive == true) {
                            return@setAnalyzer
                        }
                        val payload = image.toJpegBytes(VIDEO_JPEG_QUALITY) ?: return@setAnalyzer
                        // Frames over 384 KiB (393216 bytes) are dropped without updating the
                        // throttle time, so the next frame is tried at once.
                        if (payload.size > MAX_LOCAL_VIDEO_FRAME_BYTES) return@setAnalyzer
                        lastVideoFrameSentMs = now
                        // The preview shows the frames that are accepted for sending.
                        _localVideoFrame.value = payload
                        videoSendJob = signalingScope.launch {
                            // The sequence number is taken when the send job runs. The active-job
                            // check above lets only one send job run at a time.
                            sendVideoFrame(videoSequence++, now, payload)
                                .onFailure { error ->
                                    Log.w(tag, "Failed to send TCP video frame", error)
                                }
                        }
                    } finally {
                        // The ImageProxy is closed on every path, including the early returns,
                        // because CameraX stops delivering frames until images are closed.
                        image.close()
                    }
                }

                // Any earlier use case is unbound before the new analyzer is bound.
                provider.unbindAll()
                val selector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()
                val fallbackSelector = CameraSelector.Builder()
                    .requireLensFacing(
                        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                            CameraSelector.LENS_FACING_BACK
                        } else {
                            CameraSelector.LENS_FACING_FRONT
                        }
                    )
                    .build()
                // If the chosen lens cannot be bound, lensFacing is flipped and the other lens is
                // tried. If that also fails, the exception reaches onFailure below.
                runCatching {
                    provider.bindToLifecycle(lifecycle, selector, analysis)
                }.recoverCatching {
                    lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                        CameraSelector.LENS_FACING_BACK
                    } else {
                        CameraSelector.LENS_FACING_FRONT
                    }
                    provider.bindToLifecycle(lifecycle, fallbackSelector, analysis)
                }.getOrThrow()
            }.onFailure { error ->
                Log.e(tag, "Failed to start TCP video capture", error)
                // A capture failure only turns the camera off in state; the call goes on.
                _localVideoEnabled.value = false
                _localVideoFrame.value = null
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    /**
     * Cancels any frame send in progress, unbinds CameraX and destroys the lifecycle owner.
     * clearFrames is false only when capture restarts, so the last local and remote frames stay on
     * screen meanwhile.
     */
    private fun stopTcpVideoCapture(clearFrames: Boolean = true) {
        videoSendJob?.cancel()
        videoSendJob = null
        runCatching { cameraProvider?.unbindAll() }
        cameraProvider = null
        cameraLifecycleOwner?.stop()
        cameraLifecycleOwner = null
        if (clearFrames) {
            _localVideoFrame.value = null
            _remoteVideoFrame.value = null
        }
    }

    /**
     * Returns null for any format other than YUV_420_888 or when compression fails, and the
     * analyzer then skips the frame.
     */
    private fun ImageProxy.toJpegBytes(quality: Int): ByteArray? {
        if (format != ImageFormat.YUV_420_888) return null
        val nv21 = yuv420888ToNv21(this)
        return ByteArrayOutputStream().use { output ->
            val image = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            if (!image.compressToJpeg(Rect(0, 0, width, height), quality, output)) return null
            output.toByteArray()
        }
    }

    // Copies the Y plane row by row, then interleaves V and U samples as NV21 expects.
    private fun yuv420888ToNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        // NV21 is a full Y plane followed by interleaved V and U samples at quarter resolution.
        // For 320x240 that is 76800 luma bytes plus 38400 chroma bytes, 115200 in total.
        val ySize = width * height
        val uvSize = width * height / 2
        val nv21 = ByteArray(ySize + uvSize)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        var output = 0
        // duplicate gives an independent position, so the ImageProxy buffer itself is not moved.
        // Each row is read from its rowStride offset, which skips any row padding.
        val yBuffer = yPlane.buffer.duplicate()
        for (row in 0 until height) {
            yBuffer.position(row * yPlane.rowStride)
            yBuffer.get(nv21, output, width)
            output += width
        }

        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val chromaHeight = height / 2
        val chromaWidth = width / 2
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                // In YUV_420_888, pixelStride is 1 for planar and 2 for semi-planar chroma, so
                // indexing by stride handles both. V is written before U because NV21 stores the
                // pairs as VU.
                val vIndex = row * vPlane.rowStride + col * vPlane.pixelStride
                val uIndex = row * uPlane.rowStride + col * uPlane.pixelStride
                nv21[output++] = vBuffer.get(vIndex)
                nv21[output++] = uBuffer.get(uIndex)
            }
        }
        return nv21
    }

    /**
     * Clears pending offer state and stops any running media before an outgoing call. For a VIDEO
     * call, an audio-only factory is disposed so a video-capable one is built when needed; an
     * audio call keeps whatever factory exists.
     */
    private fun prepareForOutgoingCall(media: CallMediaType) {
        pendingRemoteOffer = null
        pendingOfferMedia = null
        _incomingCallMedia.value = null
        _callConnected.value = false
        stopPcmAudio()
        stopTcpVideoCapture()
        closePeerConnection()

        val needsFactoryRecreate =
            media == CallMediaType.VIDEO && !peerConnectionFactorySupportsVideo
        if (needsFactoryRecreate) {
            runCatching { peerConnectionFactory?.dispose() }
            peerConnectionFactory = null
            peerConnectionFactorySupportsVideo = false
        }
    }

    private fun hasNetworkStatePermission(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            android.Manifest.permission.ACCESS_NETWORK_STATE
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * All three fields are required, and if any one is missing the whole candidate is null.
     */
    private fun toIceCandidateOrNull(signal: CallSignal): IceCandidate? {
        val candidate = signal.candidate ?: return null
        val sdpMid = signal.sdpMid ?: return null
        val sdpMLineIndex = signal.sdpMLineIndex ?: return null
        return IceCandidate(sdpMid, sdpMLineIndex, candidate)
    }

    /**
     * Requests transient focus, switches to communication mode and forces the loudspeaker. On API
     * 31 and later the built-in speaker is also chosen as the communication device. The voice-call
     * stream is raised to its maximum with no UI flags. Any failure is only logged, and the call
     * continues.
     */
    private fun configureAudioForCall() {
        runCatching {
            requestAudioFocus()
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isSpeakerphoneOn = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.availableCommunicationDevices
                    ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { speaker ->
                        audioManager?.setCommunicationDevice(speaker)
                    }
            }

            val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) ?: 0
            if (maxVolume > 0) {
                audioManager?.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0)
            }
        }.onFailure { error ->
            Log.w(tag, "Failed to configure audio routing", error)
        }
    }

    /**
     * Undoes configureAudioForCall: focus is released first, then the communication device,
     * speakerphone and mode are reset.
     */
    private fun resetAudioRouting() {
        runCatching {
            abandonAudioFocus()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.clearCommunicationDevice()
            }
            audioManager?.isSpeakerphoneOn = false
            audioManager?.mode = AudioManager.MODE_NORMAL
        }.onFailure { error ->
            Log.w(tag, "Failed to reset audio routing", error)
        }
    }

    /**
     * Any previous request is abandoned first, so only one request is held at a time. Focus is a
     * transient gain for voice communication, with no delayed gain. A refusal is only logged, and
     * the call proceeds.
     */
    private fun requestAudioFocus() {
        val manager = audioManager ?: return
        abandonAudioFocus()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()
        audioFocusRequest = request
        val result = manager.requestAudioFocus(request)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.w(tag, "Audio focus request failed")
        }
    }

    /**
     * Does nothing when no request is held. The stored request is cleared either way.
     */
    private fun abandonAudioFocus() {
        val manager = audioManager ?: return
        audioFocusRequest?.let { request ->
            runCatching { manager.abandonAudioFocusRequest(request) }
        }
        audioFocusRequest = null
    }

    /**
     * Blocks the calling thread until the block finishes on the WebRTC executor, then returns its
     * value; an exception inside comes back wrapped in ExecutionException. Calling it from the
     * executor thread itself would wait on that thread's own queue, so calls must not nest.
     */
    private fun <T> runOnExecutor(block: () -> T): T =
        executor.submit(Callable { block() }).get()

    /**
     * A minimal LifecycleOwner whose state is set by hand: start moves it to RESUMED and stop
     * moves it to DESTROYED. CameraX follows that state to run and release the camera.
     */
    private class CallCameraLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle
            get() = registry

        fun start() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        fun stop() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    companion object {
        /**
         * The volatile flag and the lock make initialization happen once and be seen by every
         * instance.
         */
        @Volatile
        private var factoryInitialized = false
        private val factoryInitLock = Any()
        private const val AUDIO_TRACK_ID = "audio_track"
        private const val VIDEO_TRACK_ID = "video_track"
        /**
         * 16 kHz mono 16-bit PCM is 32000 bytes per second, so a 640-byte frame is 20 ms.
         */
        private const val PCM_SAMPLE_RATE = 16_000
        private const val PCM_FRAME_BYTES = 640
        private const val PCM_PLAYBACK_QUEUE_CAPACITY = 4
        /**
         * 125 ms between frames caps video at 8 frames per second. JPEG quality 45 and the 384 KiB
         * limit keep each frame small.
         */
        private const val VIDEO_FRAME_INTERVAL_MS = 125L
        private const val VIDEO_JPEG_QUALITY = 45
        private const val MAX_LOCAL_VIDEO_FRAME_BYTES = 384 * 1024
    }
}
