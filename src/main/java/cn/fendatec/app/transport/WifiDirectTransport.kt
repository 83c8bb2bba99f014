/*
 * Combines a BLE link and a Wi-Fi Direct TCP link behind one ITransport. Control, signaling and
 * reliable sends use TCP when state is Connected, wait for Connected during a handover or while
 * Connecting, and otherwise go over BLE; audio/video frames and files use TCP only. During the BLE
 * handshake the host answers HANDSHAKE_PING with WIFI_INFO|name, and the joiner uses that name in
 * connectToTargetP2pStable to find and connect to the host over Wi-Fi Direct. startTcpConnection
 * then builds a TcpTransportConnection whose state and data flows the helper collectors turn into
 * _state and _events. The shared isHandingOver flag decides whether BLE or TCP drops reset state;
 * these methods, the init collectors and TcpStateCollector set and clear it.
 */
package cn.fendatec.app.transport

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log
import cn.fendatec.app.discovery.model.PeerDevice
import cn.fendatec.app.protocol.ReliablePacket
import cn.fendatec.app.transport.connection.TcpTransportConnection
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

private const val TAG = "WifiDirectTransport"

/**
 * WiFi Direct transport with a BLE control plane and a TCP data plane:
 *
 * 1. **Control Plane (BLE)** — Used for discovery, connection setup and the Wi-Fi handshake
 *    ("HANDSHAKE_PING" / "WIFI_INFO|").
 * 2. **Data Plane (WiFi Direct TCP)** — Used for control, signaling, reliable packets, files
 *    and A/V frames once the WiFi Direct TCP connection is established.
 * 3. **Fallback** — Control, signaling and reliable packets go over BLE while no TCP connection is in use.
 */
class WifiDirectTransport(
    private val application: Application,
    private val scope: CoroutineScope,
) : ITransport {

    override val name = "WiFi-Direct"

    internal val wifiDirectManager = WifiDirectManager(application)
    internal val bleTransport = BleTransport(application, scope)

    /**
     * Replaced on each executeTcpConnection run and read directly by the helper classes in this
     * package.
     */
    internal var tcpConnection: TcpTransportConnection? = null
    /**
     * These two jobs collect the current connection's flows; they are cancelled before a new
     * connection is built so the old collectors do not keep running beside the new ones.
     */
    private var tcpStateJob: Job? = null
    private var tcpDataJob: Job? = null
    /**
     * Started in connectToTargetP2pStable; cancelled by disconnect, by a failed connect start and
     * by TcpStateCollector on CONNECTED, DISCONNECTED or FAILED.
     */
    internal var handoverTimeoutJob: Job? = null
    /**
     * Re-entry guard for startTcpConnection, reset in its finally block.
     */
    private var tcpStartInProgress = false

    internal val _state = MutableStateFlow<TransportState>(TransportState.Idle)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    /**
     * Has no replay, so events emitted while nobody collects are dropped; the 64 extra slots let
     * emit return without suspending while slow collectors catch up.
     */
    internal val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    override val isAvailable: Boolean = true

    /**
     * True after advertise and false after discover or connect; it selects the branch in
     * handleHandshakeMessage and makes handleDisconnect ignore drops on the host.
     */
    internal var isHostRole = false
    /**
     * Host Wi-Fi Direct name taken from WIFI_INFO; it is matched case-insensitively during peer
     * discovery and used as the peer name once TCP connects.
     */
    internal var targetP2pName = ""
    /**
     * While true, BLE drops and transient TCP drops do not reset state, and the senders wait for
     * Connected instead of falling back to BLE.
     */
    internal var isHandingOver = false
    /**
     * Cleared to empty on disconnect, on TCP failure or drop outside a handover, and when a
     * handover times out or cannot start.
     */
    internal var currentTcpGroupId = ""

    init {
        // Close the Wi-Fi Direct context when BLE drops, unless a handover is running
        scope.launch {
            bleTransport.state.collect { bleState ->
                if (bleState is TransportState.Idle || bleState is TransportState.Error) {
                    // This collector and the mirroring one below may both see the same BLE value;
                    // this one acts only when isHandingOver is false, the other only when it is
                    // true.
                    if (!isHandingOver) {
                        Log.d(TAG, "BLE connection dropped. Closing WiFi Direct group.")
                        wifiDirectManager.disconnect()
                        tcpConnection?.disconnect()
                        // Copying the BLE value means a BLE Error surfaces as this transport's
                        // Error rather than plain Idle.
                        _state.value = bleState
                    } else {
                        Log.d(TAG, "BLE temporarily disconnected during handover, maintaining active state.")
                    }
                }
            }
        }

        // Route BLE events: control messages go through the handshake handler, a BLE drop goes to
        // handleDisconnect, the rest are forwarded
        scope.launch {
            bleTransport.events.collect(EventCollector(this@WifiDirectTransport))
        }

        // Mirror BLE state to the UI while handing over, until connected
        scope.launch {
            bleTransport.state.collect { bleState ->
                if (isHandingOver) {
                    // Once TCP has reported Connected, later BLE changes stop overwriting it.
                    if (_state.value !is TransportState.Connected) {
                        _state.value = bleState
                    }
                }
            }
        }

        // Auto-connect TCP when P2P group forms
        scope.launch {
            wifiDirectManager.connectionInfo.collect(GroupInfoCollector(this@WifiDirectTransport))
        }

        // The joiner sends HANDSHAKE_PING once its BLE link is ready
        scope.launch {
            bleTransport.state.collect(HandshakeStateCollector(this@WifiDirectTransport))
        }
    }

    // -----------------------------------------------------------------------
    // Advertise / Discover / Connect
    // -----------------------------------------------------------------------

    override suspend fun advertise(serviceId: String, localName: String) {
        // Setting isHostRole before anything else ensures a HANDSHAKE_PING arriving right after
        // advertising is answered; the group is created before BLE advertising, and the BLE name
        // gets a suffix, e.g. "Tab1" becomes "Tab1:Host".
        isHostRole = true
        _state.value = TransportState.Advertising
        wifiDirectManager.createGroup()
        bleTransport.advertise(serviceId, "$localName:Host")
        _events.emit(TransportEvent.AdvertisingStarted)
    }

    override suspend fun discover(serviceId: String) {
        // Discovering and connecting both mark this side as the joiner, which later expects
        // WIFI_INFO rather than HANDSHAKE_PING.
        isHostRole = false
        _state.value = TransportState.Discovering
        bleTransport.discover(serviceId)
        _events.emit(TransportEvent.DiscoveryStarted)
    }

    override suspend fun connect(endpointId: String, localName: String) {
        isHostRole = false
        _state.value = TransportState.Connecting(endpointId)
        bleTransport.connect(endpointId, localName)
    }

    override suspend fun acceptConnection(endpointId: String) {
        bleTransport.acceptConnection(endpointId)
    }

    override suspend fun disconnect() {
        Log.i(TAG, "WifiDirectTransport disconnect requested")
        // Clearing the handover flag first lets the TCP and BLE drops that follow be treated as
        // real: TcpStateCollector then sets Idle and emits Disconnected.
        isHandingOver = false
        handoverTimeoutJob?.cancel()
        currentTcpGroupId = ""
        tcpConnection?.disconnect()
        bleTransport.disconnect()
        wifiDirectManager.disconnect()
        _state.value = TransportState.Idle
    }

    override fun release() {
        // Launched rather than blocking: disconnect waits for Wi-Fi P2P callbacks that arrive on
        // the main thread, which release is called from.
        scope.launch {
            disconnect()
            bleTransport.release()
            wifiDirectManager.close()
        }
    }

    // -----------------------------------------------------------------------
    // Data operations
    // -----------------------------------------------------------------------

    override suspend fun sendControlMessage(text: String): Result<Unit> = runCatching {
        // A rejected prefix throws IllegalArgumentException, which runCatching returns as a
        // failure; e.g. "CALL|x" passes, "PING" is rejected.
        require(isAllowedControlMessage(text)) {
            "Control message prefix not allowed"
        }

        // State is read once, so the branch chosen does not change if a collector updates _state
        // during the checks.
        val currentState = _state.value
        if (currentState is TransportState.Connected) {
            val tcp = tcpConnection ?: throw IllegalStateException("TCP connection is null")
            tcp.sendControlMessage(text)
            return@runCatching
        }

        if (isHandingOver || currentState is TransportState.Connecting) {
            // A timeout throws inside runCatching and comes back as a failed Result; if Connected
            // arrives but tcpConnection is still null, that also fails.
            withTimeout(10_000) {
                _state.first { it is TransportState.Connected }
            }
            val tcp = tcpConnection ?: throw IllegalStateException("TCP connection is null after waiting")
            tcp.sendControlMessage(text)
            return@runCatching
        }

        // getOrThrow turns a failed BLE send into this call's failure instead of returning
        // success.
        bleTransport.sendControlMessage(text).getOrThrow()
    }

    override suspend fun sendReliablePacket(packet: ReliablePacket): Result<Unit> = runCatching {
        val tcp = tcpConnection
        // Unlike sendControlMessage, waiting here requires a TCP connection object to already
        // exist; with none, the packet goes over BLE even mid-handover.
        if (tcp != null && _state.value is TransportState.Connected) {
            tcp.sendReliablePacket(packet)
        } else if (tcp != null && (isHandingOver || _state.value is TransportState.Connecting)) {
            withTimeout(8_000) {
                _state.first { it is TransportState.Connected }
            }
            tcp.sendReliablePacket(packet)
        } else {
            // The BLE fallback sends the payload decoded as UTF-8 text through the BLE control
            // channel; it calls bleTransport directly, so isAllowedControlMessage is not applied.
            bleTransport.sendControlMessage(packet.payload.toString(Charsets.UTF_8)).getOrThrow()
        }
    }

    override suspend fun sendSignalingMessage(text: String): Result<Unit> = runCatching {
        val tcp = tcpConnection
        // Same routing as sendReliablePacket: TCP when Connected, up to 8 s wait during handover
        // or Connecting, else the text goes over BLE unchanged.
        if (tcp != null && _state.value is TransportState.Connected) {
            tcp.sendSignalingMessage(text)
        } else if (tcp != null && (isHandingOver || _state.value is TransportState.Connecting)) {
            withTimeout(8_000) {
                _state.first { it is TransportState.Connected }
            }
            tcp.sendSignalingMessage(text)
        } else {
            bleTransport.sendControlMessage(text).getOrThrow()
        }
    }

    override suspend fun sendAudioFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> = runCatching {
        val tcp = tcpConnection
        // Frames are never routed over BLE; without a Connected TCP link the call fails at once
        // rather than waiting.
        if (tcp == null || _state.value !is TransportState.Connected) {
            throw IllegalStateException("WiFi high-speed channel not connected")
        }
        tcp.sendAudioFrame(sequence, timestampMs, payload)
    }

    override suspend fun sendVideoFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> = runCatching {
        val tcp = tcpConnection
        if (tcp == null || _state.value !is TransportState.Connected) {
            throw IllegalStateException("WiFi high-speed channel not connected")
        }
        tcp.sendVideoFrame(sequence, timestampMs, payload)
    }

    override suspend fun sendFile(uri: Uri): Result<Unit> = runCatching {
        // Only a non-null tcpConnection is required here; the state is not checked, and the
        // application context is passed so the connection can open the URI.
        val tcp = tcpConnection ?: throw IllegalStateException("WiFi high-speed channel not connected")
        tcp.sendFile(uri, application)
    }

    // -----------------------------------------------------------------------
    // Internal
    // -----------------------------------------------------------------------

    internal suspend fun handleHandshakeMessage(text: String) {
        // A HANDSHAKE_PING reaching a joiner, or a WIFI_INFO reaching the host, falls through to
        // the last branch and is forwarded as an ordinary control message.
        if (text == "HANDSHAKE_PING" && isHostRole) {
            // Host receives PING from client. Reply with our Wi-Fi Name!
            val myWifiName = wifiDirectManager.thisDeviceName.value.ifEmpty { Build.MODEL }
            Log.i(TAG, "Replying with WiFi Info: $myWifiName")
            _state.value = TransportState.Connecting("Wi-Fi handover")
            // The BLE send's Result is not inspected here.
            bleTransport.sendControlMessage("WIFI_INFO|$myWifiName")
        } else if (text.startsWith("WIFI_INFO|") && !isHostRole) {
            // Client receives Wi-Fi Name from host!
            val wifiName = text.substringAfter("WIFI_INFO|")
            targetP2pName = wifiName
            Log.i(TAG, "Received Host WiFi Name: $wifiName")
            _state.value = TransportState.Connecting(wifiName)
            connectToTargetP2pStable()
        } else {
            // Messages that are not part of the handshake get the fixed roleId "PEER", unlike TCP
            // messages, which carry "host" or "client".
            _events.emit(TransportEvent.ControlMessageReceived("PEER", text))
        }
    }

    /**
     * Returns immediately; the search, watchdog, retry loop and connect attempts all run as
     * coroutines in scope.
     */
    private fun connectToTargetP2pStable() {
        scope.launch {
            // Discover peers to find the Host by name
            wifiDirectManager.discoverPeers()
            // first waits until some discovered list contains the name, then find picks that
            // device; on the 20 s timeout the result is null.
            val target = withTimeoutOrNull(20_000) {
                wifiDirectManager.discoveredPeers.first { list ->
                    list.any { it.deviceName.equals(targetP2pName, ignoreCase = true) }
                }.find { it.deviceName.equals(targetP2pName, ignoreCase = true) }
            }
            if (target == null) {
                Log.w(TAG, "Timed out waiting for target Wi-Fi Direct device: $targetP2pName")
                isHandingOver = false
                _state.value = TransportState.Error("Could not find host device for Wi-Fi handover")
                return@launch
            }

            Log.d(TAG, "Found target P2P device: ${target.deviceName}. Handover START.")
            // isHandingOver is set only after the host is found, so a failed search leaves BLE
            // drops handled normally.
            isHandingOver = true
            handoverTimeoutJob?.cancel()
            // Watchdog: if TCP has not ended the handover within 20 s, it reports a timeout;
            // TcpStateCollector cancels it on connect, failure or drop.
            handoverTimeoutJob = scope.launch {
                delay(20_000)
                if (isHandingOver) {
                    Log.w(TAG, "Handover timed out after 20 seconds.")
                    isHandingOver = false
                    currentTcpGroupId = ""
                    _state.value = TransportState.Error("Wi-Fi handover timed out")
                }
            }
            scope.launch {
                // Each check, after an 8 s delay, exits once the handover flag is cleared or TCP
                // reports connected, so a timed-out handover stops retrying at its next check; a
                // retry rediscovers for up to 15 s and only reconnects if the host shows up.
                repeat(4) { attempt ->
                    delay(8_000)
                    if (!isHandingOver || tcpConnection?.isConnected() == true) return@launch
                    Log.w(TAG, "Wi-Fi Direct handover still pending, retry ${attempt + 1}/4")
                    wifiDirectManager.discoverPeers()
                    val retryTarget = withTimeoutOrNull(15_000) {
                        wifiDirectManager.discoveredPeers.first { list ->
                            list.any { it.deviceName.equals(targetP2pName, ignoreCase = true) }
                        }.find { it.deviceName.equals(targetP2pName, ignoreCase = true) }
                    }
                    if (retryTarget != null) {
                        wifiDirectManager.connect(retryTarget)
                    }
                }
            }
            // Initiate P2P connection with retries
            var connectStarted = false
            // Up to 5 connect attempts with a 2.5 s pause and fresh discovery after each refusal;
            // five refusals spend at least 12.5 s in delays.
            for (attempt in 1..5) {
                val started = wifiDirectManager.connect(target, attempt = attempt)
                if (started) {
                    connectStarted = true
                    break
                }
                delay(2_500)
                wifiDirectManager.discoverPeers()
            }
            // The isHandingOver check skips this when the watchdog has already reported its
            // timeout error.
            if (!connectStarted && isHandingOver) {
                Log.w(TAG, "Could not initiate WiFi Direct connect to ${target.deviceName}")
                isHandingOver = false
                _state.value = TransportState.Error("Could not connect to host Wi-Fi Direct device")
                currentTcpGroupId = ""
                handoverTimeoutJob?.cancel()
            }
        }
    }

    internal suspend fun startTcpConnection() {
        // Prevent re-entry - if already starting, skip
        if (tcpStartInProgress) {
            Log.w(TAG, "startTcpConnection already in progress, skipping duplicate")
            return
        }
        tcpStartInProgress = true
        // Marking a handover before TCP starts keeps the BLE-drop collector from resetting state
        // while the link moves to Wi-Fi.
        isHandingOver = true // Prevent unexpected BLE drops from resetting our state
        try {
            executeTcpConnection()
        } finally {
            tcpStartInProgress = false
        }
    }

    private suspend fun executeTcpConnection() {
        // Without group info there is no owner/client role to use, so nothing is built.
        val connection = wifiDirectManager.connectionInfo.value ?: return
        // The group owner side is "host" and the other is "client"; this role is the roleId on
        // every event from this connection.
        val role = if (connection.isGroupOwner) "host" else "client"
        // Falls back to "Peer Device" when no WIFI_INFO name was received, as on the host side.
        val peerName = if (targetP2pName.isNotEmpty()) targetP2pName else "Peer Device"
        val peer = PeerDevice(role, peerName)

        // Cancel old monitors to avoid duplicates
        tcpStateJob?.cancel()
        tcpDataJob?.cancel()
        // The previous connection is closed before being replaced so two sockets are not left
        // open.
        tcpConnection?.disconnect()

        // The file and reliable-packet callbacks launch their emitters, so emitting to _events
        // does not hold up the connection's own code.
        tcpConnection = TcpTransportConnection(role, peer, wifiDirectManager, application.applicationContext, scope, { fileName, uri ->
            scope.launch {
                FileReceivedEmitter(this@WifiDirectTransport, role, fileName, uri)()
            }
        }, { packet ->
            scope.launch {
                ReliablePacketEmitter(this@WifiDirectTransport, role, packet)()
            }
        })

        // Both observers are started before connect is called, and each reads the new
        // tcpConnection assigned just above.
        tcpStateJob = scope.launch {
            TcpStateObserver(this@WifiDirectTransport, role, peerName)()
        }

        tcpDataJob = scope.launch {
            TcpIncomingEventsReader(this@WifiDirectTransport, role)()
        }

        try {
            // Failures are logged and not rethrown; state changes come through TcpStateCollector.
            tcpConnection?.connect(peer)
        } catch (e: Exception) {
            Log.e(TAG, "TCP connection failed", e)
            currentTcpGroupId = ""
        }
    }

    internal fun handleDisconnect() {
        // Only a joiner outside a handover is reset to Idle, and even then an existing Connected
        // state is kept; the host ignores every disconnect reported here.
        if (!isHandingOver && !isHostRole) {
            if (_state.value !is TransportState.Connected) {
                _state.value = TransportState.Idle
            }
            return
        }
        Log.d(TAG, "Ignoring disconnect during handover or active host role.")
    }

    /**
     * Only handshake and call messages pass; sendControlMessage rejects anything else before
     * choosing a link.
     */
    private fun isAllowedControlMessage(text: String): Boolean =
        text.startsWith("CALL|") ||
            text.startsWith("HANDSHAKE_") ||
            text.startsWith("WIFI_INFO|")
}
