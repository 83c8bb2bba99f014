/*
 * Runs a two-device emergency link. It starts advertising or discovery through TransportManager,
 * connects to a chosen host, and turns transport states and events into Compose state for the
 * screen: session status, chat messages, delivery statuses, call status and a signal estimate. The
 * init block collects every transport flow and passes it to updateSessionState or
 * handleTransportEvent, which start or cancel a set of coroutine jobs: advertising, discovery,
 * stale session, reconnect, ping and call timers. Text messages go out as reliable DATA packets
 * held in ReliableSendQueue until acknowledged, and their statuses are mirrored into a StateFlow
 * and the message database. Calls run through AudioCallManager over the same transport, while the
 * lifecycle handlers and the idle monitor share the activity time and keep-alive deadlines.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.fendatec.app.data.MemberInfo
import cn.fendatec.app.data.FendatecIdentityStore
import cn.fendatec.app.data.SessionGroup
import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.persistence.MessageDatabase
import cn.fendatec.app.persistence.MessagePersister
import cn.fendatec.app.protocol.DedupFilter
import cn.fendatec.app.protocol.PendingSend
import cn.fendatec.app.protocol.ReliablePacket
import cn.fendatec.app.protocol.ReliableSendQueue
import cn.fendatec.app.protocol.RetransmitScheduler
import cn.fendatec.app.transport.TransportEvent
import cn.fendatec.app.transport.TransportManager
import cn.fendatec.app.transport.TransportService
import cn.fendatec.app.transport.TransportState
import cn.fendatec.app.util.OemHelper
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Public members are read-only State, List or StateFlow views over backing fields. The internal
 * backing fields are also written by the helper objects that this ViewModel passes itself to, such
 * as the collectors, updaters and handlers.
 */
class EmergencyViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "EmergencyViewModel"
        /**
         * startDiscoveryTimeout stops a discovery round that has found no host within 12 s.
         */
        private const val DISCOVERY_TIMEOUT_MS = 12_000L
        /**
         * startAdvertisingTimeout stops advertising that is still in ADVERTISING after 25 s.
         */
        private const val ADVERTISING_TIMEOUT_MS = 25_000L
        private const val STALE_SESSION_TIMEOUT_MS = 120_000L // 2 minutes without session traffic = timeout
        /**
         * Base of the exponential reconnect backoff. Attempt n waits 2000 × 2^(n-1) ms, so the
         * three allowed attempts wait 2 s, 4 s and 8 s.
         */
        private const val RECONNECT_BASE_DELAY_MS = 2000L
        private const val MAX_RECONNECT_ATTEMPTS = 3
        private const val CONNECT_SYNC_GRACE_MS = 2500L
        /**
         * Each lifecycle pause moves keepAliveUntilMs at least this far ahead. During those five
         * minutes the idle monitor refreshes activity instead of timing out.
         */
        private const val BACKGROUND_KEEPALIVE_MS = 300_000L
        /**
         * Passed to both advertise and discover, so both peers must use the same value to see each
         * other.
         */
        internal const val SERVICE_ID = "cn.fendatec.app.EMERGENCY_LINK"

        /**
         * The health monitor sends one PING every 5 s. A PING with no PONG after more than three
         * intervals (15 s) is recorded as lost.
         */
        private const val SIGNAL_PING_INTERVAL_MS = 5000L
        /**
         * Only the newest five ping results are kept, so the loss rate and average RTT are
         * computed over at most five samples.
         */
        private const val SIGNAL_WINDOW_SIZE = 5
    }

    // --- Session Orchestration State ---
    internal val _sessionState = mutableStateOf(SessionState.IDLE)
    val sessionState: State<SessionState> = _sessionState

    private val _sessionGroup = mutableStateOf<SessionGroup?>(null)
    val sessionGroup: State<SessionGroup?> = _sessionGroup

    /**
     * Holds hosts in the order they were found. DeviceFound replaces an entry with the same
     * endpointId in place, DeviceLost removes it, and startDiscovery clears the list.
     */
    internal val _discoveredHosts = mutableStateListOf<DiscoveredHost>()
    val discoveredHosts: List<DiscoveredHost> = _discoveredHosts

    /**
     * Entries are only ever appended, and only through addMessageIfAbsent, so each message id
     * appears at most once.
     */
    private val _messages = mutableStateListOf<ChatMessage>()
    val messages: List<ChatMessage> = _messages

    /**
     * Fraction from 0 to 1 of the latest file transfer, updated from TransportEvent.Progress.
     */
    private val _transferProgress = mutableFloatStateOf(0f)
    val transferProgress: State<Float> = _transferProgress

    // --- Identities ---
    internal val _appUsername = mutableStateOf(FendatecIdentityStore.getUsername())
    /**
     * A random id for this device, made anew each time the ViewModel is created. It is used as the
     * hostId or the member id in SessionGroup.
     */
    private val _nodeId = mutableStateOf(UUID.randomUUID().toString())
    val nodeId: State<String> = _nodeId

    /**
     * An eight-character id that both peers share. The host makes it in startAdvertising and puts
     * it into its advertised name, and the joiner copies it from that name in connectToHost.
     */
    private val _sessionId = mutableStateOf("")
    val sessionId: State<String> = _sessionId

    private val _permissionsGranted = mutableStateOf(false)
    val permissionsGranted: State<Boolean> = _permissionsGranted

    /**
     * Set through the permission setters below. startAudioCall, startVideoCall and acceptCall
     * check these before doing anything.
     */
    private val _microphonePermissionGranted = mutableStateOf(false)
    private val _cameraPermissionGranted = mutableStateOf(false)
    internal val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: State<String?> = _errorMessage

    private val _timeoutMessage = mutableStateOf<String?>(null)
    val timeoutMessage: State<String?> = _timeoutMessage

    /**
     * Set by checkOemGuidance and cleared whenever advertising, discovery or a connection starts.
     */
    private val _showOemGuidance = mutableStateOf(false)
    val showOemGuidance: State<Boolean> = _showOemGuidance

    /**
     * True between pauseDueToLifecycle and resumeDueToLifecycle. Both return early when the flag
     * already has their target value, and attemptReconnect does nothing while it is true.
     */
    private val _isPausedForLifecycle = mutableStateOf(false)
    private val isPausedForLifecycle: Boolean
        get() = _isPausedForLifecycle.value

    /**
     * Turns true 500 ms after a Connected state if the session is still CONNECTED, and false on
     * every other state and on disconnect. sendMessage, sendFile and sendImage refuse to send
     * while it is false.
     */
    private val _uiReadyToChat = mutableStateOf(false)
    val uiReadyToChat: State<Boolean> = _uiReadyToChat

    internal val _callState = mutableStateOf(CallState.IDLE)
    val callState: State<CallState> = _callState

    internal val _callIsVideo = mutableStateOf(false)
    val callIsVideo: State<Boolean> = _callIsVideo

    internal val _callStatusText = mutableStateOf("")
    val callStatusText: State<String> = _callStatusText

    internal val _callMicrophoneEnabled = mutableStateOf(true)
    val callMicrophoneEnabled: State<Boolean> = _callMicrophoneEnabled

    internal val _callCameraEnabled = mutableStateOf(false)
    val callCameraEnabled: State<Boolean> = _callCameraEnabled

    /**
     * Written from two sources, and the latest write wins. One is the RSSI in DeviceFound events
     * for the current or last host; the other is the synthetic value computed from ping results.
     * It is null when no link is up.
     */
    private val _peerSignalStrength = mutableStateOf<Int?>(null)
    val peerSignalStrength: State<Int?> = _peerSignalStrength

    /**
     * One ping outcome. An rttMs of null means no PONG arrived before the ping was pruned.
     */
    private data class PingResult(val rttMs: Long?, val timestamp: Long = System.currentTimeMillis())
    /**
     * Sliding window of recent ping results, oldest first, capped at SIGNAL_WINDOW_SIZE by
     * recordPingResult.
     */
    private val _pingResults = mutableListOf<PingResult>()

    val localVideoFrame
        get() = callManager.localVideoFrame
    val remoteVideoFrame
        get() = callManager.remoteVideoFrame

    /**
     * Seconds in the current call. startCallTimer and stopCallTimer both reset it to 0.
     */
    private val _callElapsedSeconds = mutableLongStateOf(0L)
    internal val transport = TransportManager(application)

    /**
     * Set on each Connected state and cleared only by disconnect. handleDisconnected treats a drop
     * as unexpected only while this is non-null, and DeviceFound uses it to match the peer's RSSI.
     */
    private var lastConnectedEndpointId: String? = null
    private var lastConnectedDisplayName: String? = null
    /**
     * The host chosen in connectToHost. When non-null, this device joined rather than hosted,
     * which decides the SessionGroup layout in updateSessionState. startAdvertising and disconnect
     * clear it.
     */
    private var connectedHostInfo: DiscoveredHost? = null

    private var discoveryTimeoutJob: Job? = null
    private var advertisingTimeoutJob: Job? = null
    private var staleSessionJob: Job? = null
    private var reconnectJob: Job? = null
    private var callTimerJob: Job? = null
    private var callEndedResetJob: Job? = null
    private var pingJob: Job? = null

    /**
     * Entries are removed when the matching PONG arrives or pruned after three intervals. The map
     * is cleared on each Connected state.
     */
    private val sentPings = mutableMapOf<Long, Long>() // seq -> request send system millis

    /**
     * Compared against MAX_RECONNECT_ATTEMPTS in attemptReconnect. It is reset to 0 by a Connected
     * state, cancelAllTimeoutJobs and the pause paths; handleDisconnected restores it after its
     * own reset.
     */
    internal var reconnectAttempts: Int = 0

    /**
     * Wall-clock time of the last session traffic or successful local send. The stale session
     * monitor measures idle time from here.
     */
    private var lastActivityTimeMs: Long = 0L
    /**
     * Until this time the idle monitor keeps refreshing lastActivityTimeMs instead of timing the
     * session out.
     */
    private var keepAliveUntilMs: Long = 0L
    /**
     * Until this time, a lifecycle pause is treated as coming from a picker or preview: it only
     * cancels timers and leaves the session as it is.
     */
    private var suppressPauseDisconnectUntilMs: Long = 0L

    /**
     * Call engine wired to the transport. Signaling text goes through sendSignalingMessage, and
     * each captured audio or video frame is sent with its sequence number and capture time.
     */
    private val callManager = AudioCallManager(
        context = application.applicationContext,
        sendSignal = { payload -> transport.sendSignalingMessage(payload) },
        sendAudioFrame = { sequence, captureTimestampMs, payload ->
            transport.sendAudioFrame(
                sequence = sequence,
                timestampMs = captureTimestampMs,
                payload = payload,
            )
        },
        sendVideoFrame = { sequence, captureTimestampMs, payload ->
            transport.sendVideoFrame(
                sequence = sequence,
                timestampMs = captureTimestampMs,
                payload = payload,
            )
        },
    )
    /**
     * setMicrophonePermissionGranted stops this monitor when the permission is revoked.
     */
    private val microphoneMonitor = MicrophoneMonitor(application.applicationContext)

    /**
     * Both flags read true until checkHardwareState, which runs in init, replaces them.
     */
    private val _isBluetoothEnabled = mutableStateOf(true)
    val isBluetoothEnabled: State<Boolean> = _isBluetoothEnabled
    private val _isLocationEnabled = mutableStateOf(true)
    val isLocationEnabled: State<Boolean> = _isLocationEnabled

    // --- Reliable Messaging Layer ---
    internal val messagePersister: MessagePersister by lazy {
        // Built on first use from the shared database instance, using its message and
        // sequence-state DAOs.
        val db = MessageDatabase.getInstance(application)
        MessagePersister(db.messageDao(), db.sequenceStateDao())
    }

    /** Per-message delivery status, observed by the UI. */
    internal val _messageStatuses = MutableStateFlow<Map<String, DeliveryStatus>>(emptyMap())
    /**
     * Keyed by message id string. Each update builds a new map with +, so collectors always see a
     * changed value.
     */
    val messageStatuses: StateFlow<Map<String, DeliveryStatus>> = _messageStatuses.asStateFlow()

    /**
     * Ids already appended to _messages. This set is the first check in addMessageIfAbsent.
     */
    private val displayedMessageIds = mutableSetOf<String>()
    /**
     * Ids of system markers already shown, so the disconnected marker appears at most once per
     * ViewModel.
     */
    private val displayedSystemMessages = mutableSetOf<String>()

    /** In-memory queue of pending sends awaiting ACK. */
    internal val sendQueue = ReliableSendQueue()

    /** Deduplication filter for incoming messages. */
    private val receiveDedupFilter = DedupFilter()

    /** Scheduler for retransmission of unacknowledged messages. */
    internal val retransmitScheduler: RetransmitScheduler by lazy {
        // Built lazily on first use. Each packet the scheduler hands back is first marked SENT,
        // both in the flow and in the database, then passed to RetransmitPacketHandler. The
        // database write runs in its own coroutine, so the hand-off does not wait for it.
        RetransmitScheduler(
            sendQueue = sendQueue,
            scope = viewModelScope,
            sendFn = { packet ->
                _messageStatuses.value = _messageStatuses.value + (packet.messageId.toString() to DeliveryStatus.SENT)
                viewModelScope.launch {
                    messagePersister.updateStatus(packet.messageId, DeliveryStatus.SENT)
                }
                RetransmitPacketHandler(this@EmergencyViewModel)(packet)
            },
        )
    }

    private val _previewMedia = mutableStateOf<ChatMessage?>(null)
    val previewMedia: State<ChatMessage?> = _previewMedia

    init {
        // When the transport is unavailable, its initialization error is shown, but init still
        // goes on and starts every collector.
        if (!transport.isAvailable) {
            _errorMessage.value = transport.initializationError
        }
        checkHardwareState()

        // Restore persisted pending messages into the chat with their delivery status
        viewModelScope.launch {
            // Messages still pending in the database are put back into the chat as own messages,
            // each with its stored status. They use the current username and the stored payload
            // decoded as UTF-8, and addMessageIfAbsent skips any id already shown.
            val pending = messagePersister.getPendingMessages()
            for (msg in pending) {
                val chatMsg = ChatMessage(
                    messageId = msg.messageId.toString(),
                    sender = _appUsername.value,
                    content = String(msg.serializedPayload, Charsets.UTF_8),
                    isMe = true
                )
                addMessageIfAbsent(chatMsg)
                _messageStatuses.value = _messageStatuses.value + (chatMsg.messageId to msg.status)
            }
        }

        viewModelScope.launch {
            // State and event collection run in separate coroutines for the life of
            // viewModelScope, so a slow handler in one does not hold up the other.
            transport.state.collect(TransportStateCollector(this@EmergencyViewModel))
        }

        viewModelScope.launch {
            transport.events.collect(TransportEventCollector(this@EmergencyViewModel))
        }

        viewModelScope.launch {
            // With collectLatest, a new value cancels an updater still running for the previous
            // value.
            callManager.localAudioEnabled.collectLatest { MicrophoneEnabledUpdater(this@EmergencyViewModel)(it) }
        }

        viewModelScope.launch {
            callManager.localVideoEnabled.collectLatest { CameraEnabledUpdater(this@EmergencyViewModel)(it) }
        }

        viewModelScope.launch {
            callManager.callConnected.collectLatest { CallConnectedUpdater(this@EmergencyViewModel)(it) }
        }
    }

    /**
     * The UI can call this again to refresh both flags after the user changes a setting.
     */
    fun checkHardwareState() {
        val context = getApplication<Application>()

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Bluetooth reads false when there is no adapter, the state permission is missing, or
        // reading isEnabled throws SecurityException.
        _isBluetoothEnabled.value = try {
            if (adapter != null && hasBluetoothStatePermission(context)) adapter.isEnabled else false
        } catch (e: SecurityException) {
            Log.w(TAG, "Unable to read Bluetooth state; permission missing or denied.", e)
            false
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // On API 28 and later, the system-wide location switch is read. Earlier versions count
        // location as on when either the GPS or the network provider is enabled, and a missing
        // LocationManager reads as off.
        _isLocationEnabled.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager?.isLocationEnabled == true
        } else {
            locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                    locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        }
    }

    private fun hasBluetoothStatePermission(context: Context): Boolean {
        // From API 31, reading adapter state needs the runtime BLUETOOTH_CONNECT permission;
        // before that, the install-time BLUETOOTH permission is enough.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    internal fun updateSessionState(transportState: TransportState) {
        // Error maps to IDLE just like Idle; the two differ only in the guards below and in
        // storing the error message.
        val newState = when (transportState) {
            is TransportState.Idle -> SessionState.IDLE
            is TransportState.Advertising -> SessionState.ADVERTISING
            is TransportState.Discovering -> SessionState.DISCOVERING
            is TransportState.Connecting -> SessionState.CONNECTING
            is TransportState.Connected -> SessionState.CONNECTED
            is TransportState.Error -> SessionState.IDLE
        }

        // An error goes on to be shown even when the state it maps to is the current one.
        if (_sessionState.value == newState && transportState !is TransportState.Error) return

        // Once CONNECTED, only Advertising, Discovering or Connected can replace the state here. A
        // drop is handled directly by handleDisconnected. An Error while CONNECTED also returns
        // here, before its message is stored.
        if (_sessionState.value == SessionState.CONNECTED &&
            (newState == SessionState.IDLE || newState == SessionState.CONNECTING)) {
            Log.d(TAG, "Ignoring state transition from CONNECTED to $newState to prevent bouncing.")
            return
        }

        // While CONNECTING, a plain Idle is ignored. An Error still passes this check, resets the
        // state to IDLE and stores its message.
        if (newState == SessionState.IDLE && transportState !is TransportState.Error &&
            (_sessionState.value == SessionState.CONNECTING || _sessionState.value == SessionState.CONNECTED)) {
            Log.d(TAG, "Ignoring transient IDLE state update during active session/connection.")
            return
        }

        _sessionState.value = newState

        if (transportState is TransportState.Connected) {
            lastConnectedEndpointId = transportState.remoteId
            lastConnectedDisplayName = transportState.remoteName
            touchActivity()
            reconnectAttempts = 0
            _uiReadyToChat.value = false
            
            // Ping state from an earlier link is dropped, so RTT and loss describe only the
            // current peer.
            _pingResults.clear()
            sentPings.clear()
            startSignalHealthMonitor()

            val rawTarget = transportState.remoteName
            // The remote name may look like username:sessionId, as built in startAdvertising. For
            // example, "alice:1a2b3c4d" gives "alice", while a name with no colon, or nothing
            // before it, is used whole.
            val parsedUsername = rawTarget.substringBefore(':').ifBlank { rawTarget }

            // Use the shared, pre-negotiated sessionId.
            val mySessionId = _sessionId.value.ifBlank { UUID.randomUUID().toString().take(8) }
            if (_sessionId.value.isBlank()) _sessionId.value = mySessionId

            // Only connectToHost sets connectedHostInfo, so a non-null value means this device
            // joined.
            val isJoiner = connectedHostInfo != null

            // If we joined, the remote peer is the host.
            // If we hosted, the remote peer is listed as the member.
            _sessionGroup.value = if (isJoiner) {
                SessionGroup(
                    groupId = mySessionId,
                    hostId = transportState.remoteId,
                    hostName = parsedUsername,
                    members = listOf(MemberInfo(_nodeId.value, _appUsername.value))
                )
            } else {
                SessionGroup(
                    groupId = mySessionId,
                    hostId = _nodeId.value,
                    hostName = _appUsername.value,
                    members = listOf(MemberInfo(transportState.remoteId, parsedUsername))
                )
            }

            // Starting the monitor also counts as activity, so a new link gets the full idle
            // timeout.
            startStaleSessionMonitor()
            // uiReadyToChat turns true only if the session is still CONNECTED after 500 ms, so a
            // link that drops at once never opens the chat.
            viewModelScope.launch {
                delay(500)
                if (_sessionState.value == SessionState.CONNECTED) {
                    _uiReadyToChat.value = true
                    touchActivity()
                }
            }
        } else if (transportState is TransportState.Connecting) {
            // Once a connection is under way, the advertising and discovery deadlines are
            // cancelled so they cannot stop it.
            advertisingTimeoutJob?.cancel()
            discoveryTimeoutJob?.cancel()
            _uiReadyToChat.value = false
        } else {
            _uiReadyToChat.value = false
        }

        // Reached only when no guard above returned, so an error is stored only if its state
        // change was applied.
        if (transportState is TransportState.Error) {
            _errorMessage.value = transportState.message
        }
    }

    /**
     * Single entry point for every TransportEvent. Branches that carry peer traffic call
     * touchActivity, which keeps the stale session monitor from timing out.
     */
    internal fun handleTransportEvent(event: TransportEvent) {
        when (event) {
            is TransportEvent.AdvertisingStarted -> startAdvertisingTimeout()
            is TransportEvent.DiscoveryStarted -> startDiscoveryTimeout()
            is TransportEvent.DeviceFound -> {
                // Upsert by endpointId. An existing host keeps its list position and gets its name
                // and RSSI refreshed.
                val existingIndex = _discoveredHosts.indexOfFirst { it.endpointId == event.id }
                val host = DiscoveredHost(event.id, event.name, event.signalStrength)
                if (existingIndex >= 0) {
                    _discoveredHosts[existingIndex] = host
                } else {
                    _discoveredHosts.add(host)
                }
                // RSSI from discovery updates the peer signal only for the host being joined or
                // the last connected endpoint.
                if (connectedHostInfo?.endpointId == event.id || lastConnectedEndpointId == event.id) {
                    _peerSignalStrength.value = event.signalStrength
                }
            }
            is TransportEvent.DeviceLost -> {
                _discoveredHosts.removeAll { it.endpointId == event.id }
            }
            is TransportEvent.ConnectionInitiated -> {
                // Each incoming connection request is accepted in its own coroutine.
                viewModelScope.launch {
                    transport.acceptConnection("")
                }
            }
            is TransportEvent.Disconnected -> {
                handleDisconnected()
            }
            is TransportEvent.ControlMessageReceived -> {
                // Plain-text call control strings are checked first. Either way the message counts
                // as session traffic.
                if (handleCallSignal(event.text)) {
                    touchActivity()
                    return
                }
                // Other control messages still count as session traffic.
                touchActivity()
            }

            is TransportEvent.SignalingMessageReceived -> {
                handleWebRtcSignal(event.text)
                touchActivity()
            }

            is TransportEvent.AudioFrameReceived -> {
                // Media frames that arrive outside IN_CALL are dropped and do not count as
                // activity.
                if (_callState.value == CallState.IN_CALL) {
                    callManager.onRemoteAudioFrame(event.payload)
                    touchActivity()
                }
            }

            is TransportEvent.VideoFrameReceived -> {
                if (_callState.value == CallState.IN_CALL) {
                    callManager.onRemoteVideoFrame(event.payload)
                    touchActivity()
                }
            }

            is TransportEvent.ReliablePacketReceived -> {
                when (event.packet.type) {
                    ReliablePacket.PacketType.PING -> {
                        // A PING is answered with a PONG that takes a fresh local sequence number
                        // and echoes the PING's number as ackSequenceNumber. The sender uses that
                        // echo to find the send time.
                        viewModelScope.launch {
                            val seq = messagePersister.getNextSequenceNumber()
                            transport.sendReliablePacket(ReliablePacket.pong(seq, event.packet.sequenceNumber))
                        }
                    }
                    ReliablePacket.PacketType.PONG -> {
                        // remove returns null for a PONG whose ping was already pruned or never
                        // sent, so late replies are ignored. For example, a ping sent at 10000 ms
                        // and answered at 10180 ms records an RTT of 180 ms.
                        val sentTime = sentPings.remove(event.packet.ackSequenceNumber)
                        if (sentTime != null) {
                            val rtt = System.currentTimeMillis() - sentTime
                            recordPingResult(PingResult(rtt))
                        }
                    }
                    ReliablePacket.PacketType.DATA -> {
                        // Deduplication: drop duplicate retransmissions
                        val isDuplicate = receiveDedupFilter.isDuplicate(
                            uuid = event.packet.messageId,
                            sequenceNumber = event.packet.sequenceNumber
                        )
                        // A duplicate, matched by message id and sequence number, is not shown
                        // again but is still acknowledged below.
                        if (!isDuplicate) {
                            val content = String(event.packet.payload, Charsets.UTF_8)
                            addMessageIfAbsent(ChatMessage(
                                messageId = event.packet.messageId.toString(),
                                sender = "Partner",
                                content = content,
                                isMe = false,
                                type = MessageType.TEXT
                            ))
                        }

                        // Send ACK back
                        if (event.packet.requiresAck) {
                            viewModelScope.launch {
                                val seq = messagePersister.getNextSequenceNumber()
                                transport.sendReliablePacket(
                                    ReliablePacket.ack(
                                        sequenceNumber = seq,
                                        ackSequenceNumber = event.packet.sequenceNumber
                                    )
                                )
                            }
                        }

                        touchActivity()
                    }
                    ReliablePacket.PacketType.ACK -> {
                        viewModelScope.launch {
                            // The ACK is handled in a coroutine whose scope is passed to
                            // DeliveryAckHandler, and activity is touched without waiting for it.
                            DeliveryAckHandler(event, this@EmergencyViewModel).invoke(this)
                        }
                        touchActivity()
                    }
                    else -> {
                        touchActivity()
                    }
                }
            }
            is TransportEvent.FileReceived -> {
                val context = getApplication<Application>()
                // The type comes from the resolver's MIME type, with the file extension as
                // fallback, and image wins over video. For example, "Photo.JPG" with no MIME type
                // lowercases to ".jpg" and becomes IMAGE.
                val mimeType = context.contentResolver.getType(event.uri)
                val lowerFileName = event.fileName.lowercase()
                val isImage = mimeType?.startsWith("image/") == true ||
                    lowerFileName.endsWith(".jpg") ||
                    lowerFileName.endsWith(".jpeg") ||
                    lowerFileName.endsWith(".png") ||
                    lowerFileName.endsWith(".webp") ||
                    lowerFileName.endsWith(".gif")
                val isVideo = mimeType?.startsWith("video/") == true ||
                    lowerFileName.endsWith(".mp4") ||
                    lowerFileName.endsWith(".webm") ||
                    lowerFileName.endsWith(".mkv") ||
                    lowerFileName.endsWith(".3gp")

                // The id is derived from uri, name and MIME type, so a repeated FileReceived for
                // the same file is not shown twice.
                val attachmentMessageId = buildLocalAttachmentMessageId(
                    uri = event.uri,
                    fileName = event.fileName,
                    mimeType = mimeType,
                    isMe = false,
                )

                addMessageIfAbsent(ChatMessage(
                    messageId = attachmentMessageId,
                    sender = "Partner",
                    content = when {
                        isImage -> "Received an image"
                        isVideo -> "Received a video"
                        else -> "Received file: ${event.fileName}"
                    },
                    isMe = false,
                    type = when {
                        isImage -> MessageType.IMAGE
                        isVideo -> MessageType.VIDEO
                        else -> MessageType.FILE
                    },
                    attachmentUri = event.uri,
                    fileName = event.fileName,
                    mimeType = mimeType
                ))
                touchActivity()
            }
            is TransportEvent.ReliableStatusChanged -> {
                // The in-memory map is updated at once for the UI; the database write follows in
                // the background.
                val messageIdStr = event.messageId.toString()
                // Update Compose-observable status flow
                _messageStatuses.value = _messageStatuses.value + (messageIdStr to event.status)
                // Persist status change in background
                viewModelScope.launch {
                    messagePersister.updateStatus(event.messageId, event.status)
                }
            }
            is TransportEvent.Progress -> {
                // A total of 0 or less is ignored, which avoids dividing by zero. For example, 512
                // of 2048 bytes gives 0.25.
                if (event.total > 0) {
                    _transferProgress.floatValue = event.bytes.toFloat() / event.total.toFloat()
                }
            }
            is TransportEvent.Error -> {
                _errorMessage.value = event.message
            }
        }
    }

    /**
     * Tears down link-bound jobs and any ringing or live call after the transport reports a drop.
     * It then either starts a reconnect, for an unexpected drop, or settles in IDLE.
     */
    private fun handleDisconnected() {
        // Only treat as unexpected if the connection was connecting or established
        // and a remote endpoint is known.
        val wasConnectedOrConnecting = (_sessionState.value == SessionState.CONNECTED) || 
                                       (_sessionState.value == SessionState.CONNECTING)
        // lastConnectedEndpointId stays set after a link ends unless disconnect cleared it, so a
        // drop during a later CONNECTING also counts as unexpected. After a manual disconnect it
        // is null, so no reconnect follows.
        val isUnexpected = wasConnectedOrConnecting && (lastConnectedEndpointId != null)
        
        val wasCallActive = _callState.value == CallState.OUTGOING ||
            _callState.value == CallState.INCOMING ||
            _callState.value == CallState.IN_CALL

        // The reconnect limit counts across drops, so the attempts survive the reset below.
        val attemptsSoFar = reconnectAttempts
        cancelAllTimeoutJobs()
        reconnectAttempts = attemptsSoFar
        // Retransmission stops while there is no link. replayUnackedMessages can restart it from
        // the persisted pending messages.
        retransmitScheduler.cancel()
        pingJob?.cancel()
        _uiReadyToChat.value = false

        // Only an OUTGOING, INCOMING or IN_CALL call is stopped and shown as ended; an IDLE or
        // ENDED call is left as it is.
        if (wasCallActive) {
            callManager.stopLocalCall()
            showEndedCallStatus("Call ended")
        }

        // An unexpected drop leaves the state in DISCONNECTED rather than IDLE, adds the one-time
        // system marker, and starts the backoff.
        if (isUnexpected) {
            _sessionState.value = SessionState.DISCONNECTED
            addDisconnectedSystemMessage()
            _errorMessage.value = "对方已离线"
            attemptReconnect()
        } else {
            _sessionState.value = SessionState.IDLE
            _errorMessage.value = null
        }
        // The group and the peer signal are cleared on both paths.
        _sessionGroup.value = null
        _peerSignalStrength.value = null
    }

    // --- Permissions ---
    fun setPermissionsGranted(granted: Boolean) {
        _permissionsGranted.value = granted
    }

    fun setMicrophonePermissionGranted(granted: Boolean) {
        _microphonePermissionGranted.value = granted
        if (!granted) {
            microphoneMonitor.stop()
        }
    }

    fun setCameraPermissionGranted(granted: Boolean) {
        _cameraPermissionGranted.value = granted
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun clearTimeoutMessage() {
        _timeoutMessage.value = null
    }

    /**
     * Stamps the current wall-clock time. The stale session monitor compares its polls against
     * this value.
     */
    fun touchActivity() {
        lastActivityTimeMs = System.currentTimeMillis()
    }

    // --- Lifecycle Handling ---
    fun pauseDueToLifecycle() {
        // Each pause moves keepAliveUntilMs at least five minutes ahead, and maxOf keeps a later
        // deadline already set. The ping loop stops until resume.
        if (_isPausedForLifecycle.value) return
        _isPausedForLifecycle.value = true
        pingJob?.cancel()
        keepAliveUntilMs = maxOf(keepAliveUntilMs, System.currentTimeMillis() + BACKGROUND_KEEPALIVE_MS)

        val keepSessionAliveForExternalActivity =
            System.currentTimeMillis() < suppressPauseDisconnectUntilMs

        // Inside a picker or preview window, the timers and any pending reconnect are cancelled,
        // and the link and session state are left as they are.
        if (keepSessionAliveForExternalActivity) {
            Log.d(TAG, "Ignoring transient onPause caused by picker/preview activity")
            advertisingTimeoutJob?.cancel()
            discoveryTimeoutJob?.cancel()
            staleSessionJob?.cancel()
            reconnectJob?.cancel()
            reconnectAttempts = 0
            return
        }

        when (_sessionState.value) {
            // During setup, the advertising, discovery and idle deadlines stop, so the transport
            // keeps working in the background without a timeout.
            SessionState.ADVERTISING, SessionState.DISCOVERING, SessionState.CONNECTING -> {
                advertisingTimeoutJob?.cancel()
                discoveryTimeoutJob?.cancel()
                staleSessionJob?.cancel()
                Log.d(TAG, "Lifecycle pause: keeping P2P setup alive in background.")
            }
            SessionState.CONNECTED -> {
                // Keep the live link available even when the user navigates away from the
                // Emergency Link page. A real disconnect must be explicit.
                advertisingTimeoutJob?.cancel()
                discoveryTimeoutJob?.cancel()
                staleSessionJob?.cancel()
                // A reconnect job is also cancelled while connected, and the attempt counter is
                // reset.
                reconnectJob?.cancel()
                reconnectAttempts = 0
            }
            else -> {}
        }
    }

    fun resumeDueToLifecycle() {
        // Restarts only the timers that fit the current state. The old deadlines were cancelled on
        // pause, so each timer starts over at full length. A CONNECTED session also gets a new
        // ping loop, because pause cancelled it.
        if (!_isPausedForLifecycle.value) return
        _isPausedForLifecycle.value = false

        when (_sessionState.value) {
            SessionState.ADVERTISING -> {
                startAdvertisingTimeout()
            }
            SessionState.DISCOVERING -> {
                startDiscoveryTimeout()
            }
            SessionState.CONNECTED -> {
                startStaleSessionMonitor()
                startSignalHealthMonitor()
            }
            else -> {}
        }
    }

    /**
     * Cancels the advertising, discovery, stale session, reconnect and ping jobs and resets
     * reconnectAttempts. Call timers and the retransmit scheduler are not touched here.
     */
    private fun cancelAllTimeoutJobs() {
        advertisingTimeoutJob?.cancel()
        discoveryTimeoutJob?.cancel()
        staleSessionJob?.cancel()
        reconnectJob?.cancel()
        pingJob?.cancel()
        reconnectAttempts = 0
    }

    private fun startAdvertisingTimeout() {
        advertisingTimeoutJob?.cancel()
        advertisingTimeoutJob = viewModelScope.launch {
            delay(ADVERTISING_TIMEOUT_MS)
            // Acts only if the state is still ADVERTISING after 25 s; a Connecting state cancels
            // this job in updateSessionState.
            if (isActive && _sessionState.value == SessionState.ADVERTISING) {
                _timeoutMessage.value = "Advertising timed out."
                transport.disconnect()
            }
        }
    }

    private fun startDiscoveryTimeout() {
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = viewModelScope.launch {
            delay(DISCOVERY_TIMEOUT_MS)
            // Ends discovery only when nothing was found. If any host is listed, the user can
            // still pick it after the deadline.
            if (isActive && _sessionState.value == SessionState.DISCOVERING && _discoveredHosts.isEmpty()) {
                _timeoutMessage.value = "Discovery timed out."
                transport.disconnect()
            }
        }
    }

    private fun startStaleSessionMonitor() {
        staleSessionJob?.cancel()
        staleSessionJob = viewModelScope.launch {
            // Starting the monitor counts as activity, so the first idle reading is measured from
            // the moment it started.
            lastActivityTimeMs = System.currentTimeMillis()
            while (isActive) {
                // The timeout fires at the first poll where idle time is at least 120 s. For
                // example, activity 1 s after the monitor starts reads 119 s at the 120 s poll, so
                // the session times out at the 135 s poll.
                delay(15_000L) // Poll inactivity every 15 seconds
                // The loop ends quietly once the session leaves CONNECTED; the next Connected
                // state or resume starts a new one.
                if (_sessionState.value != SessionState.CONNECTED) break
                val idleTime = System.currentTimeMillis() - lastActivityTimeMs
                if (System.currentTimeMillis() < keepAliveUntilMs) {
                    // Keep the session alive during explicit keep-alive windows triggered by
                    // lifecycle switches or external activities (e.g. photo pickers/previews).
                    lastActivityTimeMs = System.currentTimeMillis()
                } else if (idleTime >= STALE_SESSION_TIMEOUT_MS) {
                    _timeoutMessage.value = "Session idle timeout."
                    transport.disconnect()
                    break
                }
            }
        }
    }

    private fun attemptReconnect() {
        // No reconnect starts while the app is paused for the lifecycle.
        if (isPausedForLifecycle) return

        // After three attempts the counter resets, and the user is asked to restart discovery
        // instead.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            _timeoutMessage.value = "Reconnection failed. Please restart discovery."
            reconnectAttempts = 0
            return
        }

        // attempt is 1-based. For example, reconnectAttempts 1 gives attempt 2, a factor of 2 and
        // a delay of 4000 ms.
        val attempt = reconnectAttempts + 1
        val backoffFactor = 1L shl (attempt - 1)
        val delayTime = RECONNECT_BASE_DELAY_MS * backoffFactor

        reconnectJob?.cancel()
        reconnectJob = viewModelScope.launch {
            // ReconnectAttempt receives the delay, this ViewModel and the attempt number, and runs
            // inside the new reconnect job.
            ReconnectAttempt(delayTime, this@EmergencyViewModel, attempt)(this)
        }
    }

    // --- Operations Gating ---
    fun startAdvertising() {
        _showOemGuidance.value = false
        // With the hotspot on, nothing starts and an error is shown. startDiscovery and
        // connectToHost make the same check.
        if (OemHelper.isHotspotEnabled(getApplication())) {
            _errorMessage.value = "检测到热点已开启。请先关闭热点，否则WLAN传输功能可能无法正常使用。"
            return
        }
        // Starts TransportService as a foreground service. A failure is only logged, and
        // advertising goes ahead.
        startTransportKeepAliveService()
        cancelAllTimeoutJobs()
        // Each new session starts with an empty receive dedup filter.
        receiveDedupFilter.clear()
        // A host joined earlier is not this session's host.
        connectedHostInfo = null
        // Generate an 8-char session ID here so the joiner can read it from
        // the discovery advertisement before connecting
        _sessionId.value = UUID.randomUUID().toString().take(8)
        // Encode sessionId into the advertiser display name so discoverers
        // can match connectedHost.endpointName to the host's sessionId.
        val advertiserDisplayName = "${_appUsername.value}:${_sessionId.value}"
        // The advertised name carries the session id, for example "alice:1a2b3c4d", which
        // connectToHost later splits at the colon.
        viewModelScope.launch {
            _uiReadyToChat.value = false
            transport.advertise(SERVICE_ID, advertiserDisplayName)
        }
    }

    fun startDiscovery() {
        _showOemGuidance.value = false
        if (OemHelper.isHotspotEnabled(getApplication())) {
            _errorMessage.value = "检测到热点已开启。请先关闭热点，否则WLAN传输功能可能无法正常使用。"
            return
        }
        startTransportKeepAliveService()
        cancelAllTimeoutJobs()
        receiveDedupFilter.clear()
        // Clearing the list means the discovery timeout checks only the hosts found in this round.
        _discoveredHosts.clear()
        viewModelScope.launch {
            _uiReadyToChat.value = false
            transport.discover(SERVICE_ID)
        }
    }

    fun connectToHost(host: DiscoveredHost) {
        _showOemGuidance.value = false
        // Hotspot blocks WLAN transport - warn user
        if (OemHelper.isHotspotEnabled(getApplication())) {
            _errorMessage.value = "检测到热点已开启。请先关闭热点，否则WLAN传输功能可能无法正常使用。"
            return
        }
        startTransportKeepAliveService()
        cancelAllTimeoutJobs()
        receiveDedupFilter.clear()
        connectedHostInfo = host
        _peerSignalStrength.value = host.signalStrength
        // Extract host's sessionId from the advertiser display name (format: remoteUsername:sessionId)
        // so both peers use the same sessionId for the SessionGroup.
        val hostSessionId = host.endpointName.substringAfter(':', "")
        // For example, "bob:9f8e7d6c" gives "9f8e7d6c". A name without a colon gives an empty id,
        // and updateSessionState then makes a new one on connect.
        _sessionId.value = hostSessionId
        viewModelScope.launch {
            _uiReadyToChat.value = false
            // The join request carries the plain username, without a session id.
            transport.connect(host.endpointId, _appUsername.value)
        }
    }

    // --- Message Communications ---
    fun sendMessage(text: String) {
        // Text cannot be sent until uiReadyToChat is true, which happens 500 ms after connecting.
        if (!_uiReadyToChat.value) {
            _errorMessage.value = "Peer is still entering the chat. Please wait a moment."
            return
        }
        viewModelScope.launch {
            sendMessageBody(text)
        }
    }

    /**
     * Replay all unacknowledged persisted messages.
     */
    internal fun replayUnackedMessages() {
        // Each pending row goes back into sendQueue through trackPendingSend and is sent again as
        // DATA, keeping its original sequence number and message id. The peer's dedup filter can
        // then drop copies it already has. The scheduler starts only if something was replayed.
        viewModelScope.launch {
            val pending = messagePersister.getPendingMessages()
            for (msg in pending) {
                val pendingSend = PendingSend(
                    messageId = msg.messageId,
                    sequenceNumber = msg.sequenceNumber,
                    serialized = msg.serializedPayload
                )
                trackPendingSend(pendingSend)
                transport.sendReliablePacket(
                    ReliablePacket.data(
                        sequenceNumber = msg.sequenceNumber,
                        messageId = msg.messageId,
                        payload = msg.serializedPayload,
                        requiresAck = true
                    )
                )
            }
            if (pending.isNotEmpty()) {
                retransmitScheduler.ensureRunning()
            }
        }
    }

    /**
     * Add a sent message to the in-memory send queue.
     */
    internal fun trackPendingSend(pendingSend: PendingSend) {
        // The enqueue happens synchronously, before the coroutine, so the send queue already holds
        // the packet when this returns.
        sendQueue.enqueue(pendingSend)
        viewModelScope.launch {
            trackPendingSendBody(pendingSend)
        }
    }

    /**
     * Opens a window, 30 s by default, in which a lifecycle pause is ignored and the idle monitor
     * keeps refreshing. Unlike extendExternalActivityGracePeriod, it sets both deadlines outright
     * instead of keeping the later one.
     */
    fun markExternalActivityLaunch(durationMs: Long = 30_000L) {
        val until = System.currentTimeMillis() + durationMs
        suppressPauseDisconnectUntilMs = until
        keepAliveUntilMs = until
    }

    /**
     * Only ever lengthens the window. With 10 s left, a call with 30 s moves it to now + 30 s,
     * while a call with 5 s leaves it unchanged.
     */
    fun extendExternalActivityGracePeriod(durationMs: Long = 30_000L) {
        val until = System.currentTimeMillis() + durationMs
        suppressPauseDisconnectUntilMs = maxOf(suppressPauseDisconnectUntilMs, until)
        keepAliveUntilMs = maxOf(keepAliveUntilMs, until)
    }

    /**
     * takePersistableUriPermission throws when the provider offers no persistable grant.
     * runCatching drops that failure, and the uri keeps only its current grant.
     */
    fun persistPickedUri(uri: Uri) {
        runCatching {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    /**
     * The chat entry is added only after transport.sendFile succeeds. The type here comes from the
     * MIME type alone, unlike received files, which also check extensions.
     */
    fun sendFile(uri: Uri) {
        if (!_uiReadyToChat.value) {
            _errorMessage.value = "Peer is still entering the chat. Please wait a moment."
            return
        }
        viewModelScope.launch {
            val context = getApplication<Application>()
            val mimeType = context.contentResolver.getType(uri)
            val fileName = resolveDisplayName(uri)
            val isImage = mimeType?.startsWith("image/") == true
            val isVideo = mimeType?.startsWith("video/") == true
            val result = transport.sendFile(uri)
            if (result.isSuccess) {
                addMessageIfAbsent(ChatMessage(
                    messageId = buildLocalAttachmentMessageId(
                        uri = uri,
                        fileName = fileName,
                        mimeType = mimeType,
                        isMe = true,
                    ),
                    sender = _appUsername.value,
                    content = when {
                        isImage -> "Sent an image"
                        isVideo -> "Sent a video"
                        else -> "Sent file"
                    },
                    isMe = true,
                    type = when {
                        isImage -> MessageType.IMAGE
                        isVideo -> MessageType.VIDEO
                        else -> MessageType.FILE
                    },
                    attachmentUri = uri,
                    fileName = fileName,
                    mimeType = mimeType
                ))
                touchActivity()
            } else {
                _errorMessage.value = "Failed to send file: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /**
     * Same flow as sendFile, except that anything not reported as video is labeled an image.
     */
    fun sendImage(uri: Uri) {
        if (!_uiReadyToChat.value) {
            _errorMessage.value = "Peer is still entering the chat. Please wait a moment."
            return
        }
        viewModelScope.launch {
            val context = getApplication<Application>()
            val mimeType = context.contentResolver.getType(uri)
            val fileName = resolveDisplayName(uri)
            val result = transport.sendFile(uri)
            if (result.isSuccess) {
                val isVideo = mimeType?.startsWith("video/") == true
                addMessageIfAbsent(ChatMessage(
                    messageId = buildLocalAttachmentMessageId(
                        uri = uri,
                        fileName = fileName,
                        mimeType = mimeType,
                        isMe = true,
                    ),
                    sender = _appUsername.value,
                    content = if (isVideo) "Sent a video" else "Sent an image",
                    isMe = true,
                    type = if (isVideo) MessageType.VIDEO else MessageType.IMAGE,
                    attachmentUri = uri,
                    fileName = fileName,
                    mimeType = mimeType
                ))
                touchActivity()
            } else {
                _errorMessage.value = "Failed to send image: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    fun showMediaPreview(message: ChatMessage) {
        _previewMedia.value = message
        // Opens a 45 s external-activity window, so a pause while the preview is up only cancels
        // timers.
        markExternalActivityLaunch(45_000L)
    }

    fun hideMediaPreview() {
        _previewMedia.value = null
    }

    /**
     * Returns null when the query throws, returns no cursor, has no first row, or lacks the
     * DISPLAY_NAME column.
     */
    private fun resolveDisplayName(uri: Uri): String? {
        return runCatching {
            val resolver = getApplication<Application>().contentResolver
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) cursor.getString(idx) else null
                } else null
            }
        }.getOrNull()
    }

    fun disconnect() {
        Log.i(TAG, "Manual Emergency Link disconnect requested")
        // Manual disconnects should be treated as intentional and not trigger reconnection logic.
        lastConnectedEndpointId = null
        connectedHostInfo = null
        _peerSignalStrength.value = null
        suppressPauseDisconnectUntilMs = 0L
        keepAliveUntilMs = 0L
        cancelAllTimeoutJobs()
        retransmitScheduler.cancel()
        pingJob?.cancel()
        stopCallTimer()
        // An active call is stopped locally before the call state is forced to IDLE.
        if (_callState.value != CallState.IDLE) callManager.stopLocalCall()
        _callState.value = CallState.IDLE
        _callStatusText.value = ""
        stopTransportKeepAliveService()
        _errorMessage.value = null
        // The session state and group are reset only after transport.disconnect returns.
        viewModelScope.launch {
            transport.disconnect()
            _uiReadyToChat.value = false
            _sessionState.value = SessionState.IDLE
            _sessionGroup.value = null
        }
    }

    /**
     * Returns true only when the message was actually appended.
     */
    internal fun addMessageIfAbsent(message: ChatMessage): Boolean {
        if (!displayedMessageIds.add(message.messageId)) {
            return false
        }
        // The list scan catches ids that are already in _messages but missing from the set. In
        // that case nothing is added, and the id is removed from the set again.
        if (_messages.none { it.messageId == message.messageId }) {
            _messages.add(message)
            return true
        } else {
            displayedMessageIds.remove(message.messageId)
            return false
        }
    }

    private fun addDisconnectedSystemMessage() {
        // Stable id for the disconnected marker avoids duplicates.
        val messageId = "system:disconnected"
        // Once shown, the marker is never added again for this ViewModel, even after later drops.
        if (!displayedSystemMessages.add(messageId)) {
            return
        }
        addMessageIfAbsent(
            ChatMessage(
                messageId = messageId,
                sender = "System",
                content = "Disconnected from session",
                isMe = false,
                type = MessageType.SYSTEM
            )
        )
    }

    private fun buildLocalAttachmentMessageId(
        uri: Uri,
        fileName: String?,
        mimeType: String?,
        isMe: Boolean,
    ): String {
        // Joins the parts with "|", for example attachment|me|uri|name|mime, with null name or
        // MIME written as empty fields. The me or peer part keeps a sent file and a received file
        // with the same uri apart.
        val raw = listOf(
            "attachment",
            if (isMe) "me" else "peer",
            uri.toString(),
            fileName.orEmpty(),
            mimeType.orEmpty(),
        ).joinToString("|")
        // nameUUIDFromBytes makes a version 3 (MD5) UUID, so the same inputs always give the same
        // id.
        return UUID.nameUUIDFromBytes(raw.toByteArray(Charsets.UTF_8)).toString()
    }

    private fun handleCallSignal(text: String): Boolean {
        // Compares the text against the plain-text call control strings. It returns true on a
        // match, so the caller handles nothing further.
        return when (text) {
            "CALL|AUDIO|START" -> {
                _callIsVideo.value = false
                _callState.value = CallState.INCOMING
                _callStatusText.value = "Incoming audio call"
                true
            }
            "CALL|VIDEO|START" -> {
                _callIsVideo.value = true
                _callState.value = CallState.INCOMING
                _callStatusText.value = "Incoming video call"
                true
            }
            "CALL|ACCEPT" -> {
                // ACCEPT starts the timer using the media type set when the call began.
                _callState.value = CallState.IN_CALL
                _callStatusText.value = if (_callIsVideo.value) "Video call connected" else "Audio call connected"
                startCallTimer()
                true
            }
            "CALL|REJECT" -> {
                showEndedCallStatus("对方已拒绝")
                true
            }
            "CALL|END" -> {
                showEndedCallStatus("通话已结束")
                true
            }
            else -> false
        }
    }

    private fun handleWebRtcSignal(text: String) {
        viewModelScope.launch {
            // A parse failure in callManager is shown as an error, and the call state is left
            // unchanged.
            val signal = runCatching { callManager.onRemoteSignal(text) }
                .getOrElse { error ->
                    _errorMessage.value = "Invalid call signal: ${error.message}"
                    return@launch
                }

            when (signal.type) {
                "accept", "answer" -> {
                    // media is optional on accept and answer. When it is missing, the earlier
                    // video flag stays.
                    signal.media?.let { media ->
                        _callIsVideo.value = media == CallMediaType.VIDEO
                    }
                    _callState.value = CallState.IN_CALL
                    _callStatusText.value = if (_callIsVideo.value) "Video call connected" else "Audio call connected"
                    startCallTimer()
                }
                "reject" -> showEndedCallStatus("对方已拒绝")
                "end" -> showEndedCallStatus("通话已结束")
                "offer" -> {
                    // An offer without media counts as an audio call.
                    _callIsVideo.value = signal.media == CallMediaType.VIDEO
                    _callState.value = CallState.INCOMING
                    _callStatusText.value = if (_callIsVideo.value) "Incoming video call" else "Incoming audio call"
                }
            }
        }
    }

    internal fun startCallTimer() {
        callTimerJob?.cancel()
        // Example: 65 s reads "Audio call · 01:05". Minutes are not wrapped into hours, so 3725 s
        // reads 62:05.
        _callElapsedSeconds.longValue = 0L
        callTimerJob = viewModelScope.launch {
            // The loop ends on the first tick after the call leaves IN_CALL.
            while (isActive && _callState.value == CallState.IN_CALL) {
                delay(1000L)
                _callElapsedSeconds.longValue = _callElapsedSeconds.longValue + 1L
                val prefix = if (_callIsVideo.value) "Video call" else "Audio call"
                val elapsed = _callElapsedSeconds.longValue
                val minutes = elapsed / 60L
                val seconds = elapsed % 60L
                _callStatusText.value = "$prefix · %02d:%02d".format(Locale.US, minutes, seconds)
            }
        }
    }

    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
        _callElapsedSeconds.longValue = 0L
    }

    fun startAudioCall() {
        // Checks the permission first, then the connection. The state moves to OUTGOING before the
        // call manager starts, and returns to IDLE if it fails.
        if (!_microphonePermissionGranted.value) {
            _errorMessage.value = "Microphone permission is required for audio calls."
            return
        }
        if (_sessionState.value != SessionState.CONNECTED) {
            _errorMessage.value = "Not connected to a peer."
            return
        }
        viewModelScope.launch {
            _callIsVideo.value = false
            _callState.value = CallState.OUTGOING
            _callStatusText.value = "Calling audio…"
            val result = callManager.startOutgoingAudioCall()
            if (result.isFailure) {
                _callState.value = CallState.IDLE
                _callStatusText.value = ""
                _errorMessage.value = "Failed to start audio call: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    fun startVideoCall() {
        // A video call needs both microphone and camera permission, checked before the connection.
        if (!_microphonePermissionGranted.value) {
            _errorMessage.value = "Microphone permission is required for video calls."
            return
        }
        if (!_cameraPermissionGranted.value) {
            _errorMessage.value = "Camera permission is required for video calls."
            return
        }
        if (_sessionState.value != SessionState.CONNECTED) {
            _errorMessage.value = "Not connected to a peer."
            return
        }
        viewModelScope.launch {
            _callIsVideo.value = true
            _callState.value = CallState.OUTGOING
            _callStatusText.value = "Calling video…"
            val result = callManager.startOutgoingVideoCall()
            if (result.isFailure) {
                _callState.value = CallState.IDLE
                _callStatusText.value = ""
                _errorMessage.value = "Failed to start video call: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    fun endCall() {
        // Ends only the call; the link stays up. The ENDED status returns to IDLE after 2.5 s.
        viewModelScope.launch {
            Log.d(TAG, "Ending call without disconnecting Emergency Link")
            callManager.endCall()
            showEndedCallStatus("Call ended")
        }
    }

    fun setCallMicrophoneEnabled(enabled: Boolean) {
        callManager.setMicrophoneEnabled(enabled)
    }

    fun setCallCameraEnabled(enabled: Boolean) {
        callManager.setCameraEnabled(enabled)
    }

    fun switchCallCamera() {
        callManager.switchCamera()
    }

    fun acceptCall() {
        if (!_microphonePermissionGranted.value) {
            _errorMessage.value = "Microphone permission is required for calls."
            return
        }
        // Camera permission is needed only when accepting a video call.
        if (_callIsVideo.value && !_cameraPermissionGranted.value) {
            _errorMessage.value = "Camera permission is required for video calls."
            return
        }
        viewModelScope.launch {
            val result = if (_callIsVideo.value) {
                callManager.acceptIncomingVideoCall()
            } else {
                callManager.acceptIncomingAudioCall()
            }
            if (result.isFailure) {
                _callState.value = CallState.IDLE
                _callStatusText.value = ""
                _errorMessage.value = "Failed to accept call: ${result.exceptionOrNull()?.message}"
                return@launch
            }
            // A pending reset left over from an earlier ended call is dropped before the state
            // becomes IN_CALL.
            cancelCallEndedReset()
            _callState.value = CallState.IN_CALL
            _callStatusText.value = if (_callIsVideo.value) "Video call connected" else "Audio call connected"
            startCallTimer()
        }
    }

    fun rejectCall() {
        viewModelScope.launch {
            Log.d(TAG, "Rejecting call without disconnecting Emergency Link")
            callManager.rejectIncomingCall()
            showEndedCallStatus("Call rejected")
        }
    }

    fun checkOemGuidance() {
        val app = getApplication<Application>()
        // Guidance is shown only on the device makers that OemHelper checks for, and only while
        // battery optimizations still apply to this app.
        val isOem = OemHelper.isHuaweiOrHonor() || OemHelper.isXiaomi()
        if (isOem && !OemHelper.isIgnoringBatteryOptimizations(app)) {
            _showOemGuidance.value = true
        }
    }

    fun dismissOemGuidance() {
        _showOemGuidance.value = false
    }

    internal fun showEndedCallStatus(message: String) {
        // Every call-ending path goes through here. After 2.5 s the state returns to IDLE and the
        // video flag is cleared, unless another call state has replaced ENDED by then.
        stopCallTimer()
        cancelCallEndedReset()
        _callState.value = CallState.ENDED
        _callStatusText.value = message
        callEndedResetJob = viewModelScope.launch {
            delay(2500L)
            if (_callState.value == CallState.ENDED) {
                _callState.value = CallState.IDLE
                _callStatusText.value = ""
                _callIsVideo.value = false
            }
        }
    }

    internal fun cancelCallEndedReset() {
        callEndedResetJob?.cancel()
        callEndedResetJob = null
    }

    private fun startSignalHealthMonitor() {
        pingJob?.cancel()
        // Sends one ping every 5 s while the session is CONNECTED. The first failed send ends the
        // loop until a new Connected state or resume restarts it.
        pingJob = viewModelScope.launch {
            while (isActive) {
                delay(SIGNAL_PING_INTERVAL_MS)
                if (_sessionState.value != SessionState.CONNECTED) break
                
                // Pings take their sequence numbers from the persister, the same source that ACK
                // and PONG packets use.
                val seq = messagePersister.getNextSequenceNumber()
                val packet = ReliablePacket.ping(seq)
                sentPings[seq] = System.currentTimeMillis()
                
                // Prune stale pings that never got a PONG (timeout = 3 intervals)
                val now = System.currentTimeMillis()
                val iterator = sentPings.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    // The ping just recorded is skipped. A ping sent at 0 s is still kept at 15 s,
                    // because 15 s is not more than 15 s, and is pruned as lost at the 20 s tick.
                    if (entry.key != seq && now - entry.value > SIGNAL_PING_INTERVAL_MS * 3) {
                        iterator.remove()
                        recordPingResult(PingResult(null)) // Timeout
                    }
                }

                val result = transport.sendReliablePacket(packet)
                if (result.isFailure) {
                    break
                }
            }
        }
    }

    private fun recordPingResult(result: PingResult) {
        // Appends the result and drops the oldest once the window holds more than five, then
        // recomputes the estimate.
        _pingResults.add(result)
        if (_pingResults.size > SIGNAL_WINDOW_SIZE) {
            _pingResults.removeAt(0)
        }
        updateSyntheticSignalStrength()
    }

    private fun updateSyntheticSignalStrength() {
        if (_pingResults.isEmpty()) return

        // Example: five results with one loss and RTTs of 100, 200, 300 and 400 ms give a loss
        // rate of 0.2 and an average of 250 ms.
        val validRtts = _pingResults.filter { it.rttMs != null }
        
        val lossRate = _pingResults.count { it.rttMs == null }.toFloat() / _pingResults.size
        val avgRtt = if (validRtts.isNotEmpty()) validRtts.map { it.rttMs!! }.average() else 1000.0

        // Determine synthetic RSSI based on latency & loss rate
        val syntheticRssi = when {
            // The bands are checked from top down, and the first match wins. For the example, 0.2
            // and 250 ms fail every band until loss > 0.05, giving -70. When all five pings are
            // lost, the loss rate is 1.0 and the result is -100.
            lossRate > 0.6f || avgRtt > 1200.0 -> -100
            lossRate > 0.4f || avgRtt >  800.0 -> -95
            lossRate > 0.2f || avgRtt >  500.0 -> -85
            lossRate > 0.05f || avgRtt > 250.0 -> -70
            else -> -55
        }

        _peerSignalStrength.value = syntheticRssi
    }

    private fun startTransportKeepAliveService() {
        val context = getApplication<Application>()
        runCatching {
            // startForegroundService can throw, for example when the app may not start a service
            // at that moment. runCatching logs the failure and lets the caller go on.
            ContextCompat.startForegroundService(context, Intent(context, TransportService::class.java))
        }.onFailure { error ->
            Log.w(TAG, "Failed to start transport keep-alive service", error)
        }
    }

    private fun stopTransportKeepAliveService() {
        val context = getApplication<Application>()
        runCatching {
            context.stopService(Intent(context, TransportService::class.java))
        }.onFailure { error ->
            Log.w(TAG, "Failed to stop transport keep-alive service", error)
        }
    }

    override fun onCleared() {
        // Stops call timers and link jobs first, then releases the call engine and the retransmit
        // scheduler. The send queue is cleared with a reason, and the transport is released last.
        stopCallTimer()
        cancelCallEndedReset()
        cancelAllTimeoutJobs()
        stopTransportKeepAliveService()
        callManager.release()
        retransmitScheduler.cancel()
        sendQueue.clear("ViewModel cleared")
        transport.release()
        super.onCleared()
    }
}
