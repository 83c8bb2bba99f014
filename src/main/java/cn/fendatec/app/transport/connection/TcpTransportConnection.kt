/*
 * Keeps one TCP link to a peer over Wi-Fi Direct, either accepting a single client on a fixed port
 * or dialing the group owner with retries, and writes typed frames onto one shared buffered
 * stream. Every frame starts with a type byte; text frames add a 4-byte length and UTF-8 body,
 * while audio and video frames add sequence, timestamp, length and payload. All writers, the
 * heartbeat included, take sendMutex so frames never interleave. Once a socket exists,
 * handleSocket marks the link CONNECTED, starts the heartbeat and launches the read loop in the
 * supplied scope. Teardown from disconnect, heartbeat timeout or send failure goes through
 * disconnectInternal, which cancels both jobs and closes every socket.
 */
package cn.fendatec.app.transport.connection

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import cn.fendatec.app.discovery.model.PeerDevice
import cn.fendatec.app.protocol.ReliablePacket
import cn.fendatec.app.transport.WifiDirectManager

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "TcpTransportConnection"
private const val TRANSFER_PORT = 8888
/**
 * Worst case for a client is 1000 ms initial pause plus 3 × 5000 ms connect timeouts plus 2 × 1500
 * ms gaps, which is 19000 ms, well inside the 60000 ms limit in connect.
 */
private const val CONNECT_MAX_RETRIES = 3
private const val CONNECT_TIMEOUT_MS = 5000
private const val HEARTBEAT_INTERVAL_MS = 5000L
/**
 * The idle check runs only after each 5000 ms delay, so a link whose last read was at 0 ms passes
 * at 45000 ms (not greater) and trips at 50000 ms.
 */
private const val HEARTBEAT_TIMEOUT_MS = 45_000L
internal const val MAX_AUDIO_FRAME_BYTES = 4096
/**
 * The sender rejects larger payloads; 393_216 is 384 × 1024 bytes.
 */
internal const val MAX_VIDEO_FRAME_BYTES = 393_216

/**
 * Written as the first byte of every frame; a heartbeat frame is that single byte with no body.
 */
internal const val FRAME_TYPE_APP_PLAINTEXT: Byte = 0
internal const val FRAME_TYPE_FILE: Byte = 1
private const val FRAME_TYPE_HEARTBEAT: Byte = 2
internal const val FRAME_TYPE_RELIABLE_BINARY: Byte = 3
internal const val FRAME_TYPE_SIGNALING_PLAINTEXT: Byte = 4
internal const val FRAME_TYPE_AUDIO_RAW: Byte = 5
internal const val FRAME_TYPE_VIDEO_RAW: Byte = 6

/**
 * The default callbacks do nothing, so callers that don't handle files or reliable packets can
 * omit them.
 */
class TcpTransportConnection(
    override val id: String,
    override val remoteDevice: PeerDevice,
    internal val wifiDirectManager: WifiDirectManager,
    internal val appContext: Context,
    private val scope: CoroutineScope,
    internal val onFileReceived: (fileName: String, fileUri: Uri) -> Unit = { _, _ -> },
    internal val onReliablePacketReceived: (packet: ReliablePacket) -> Unit = { },
) : TransportConnection {

    internal val _state = MutableStateFlow(ConnectionState.IDLE)
    override val state: StateFlow<ConnectionState> = _state

    // With no replay, values emitted while nobody collects are dropped; up to 64 can queue for
    // slow collectors before emit suspends.
    internal val _incomingBytes = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val incomingBytes: Flow<ByteArray> = _incomingBytes

    internal val _incomingEvents = MutableSharedFlow<TcpIncomingEvent>(extraBufferCapacity = 64)
    val incomingEvents: Flow<TcpIncomingEvent> = _incomingEvents

    // These are set by runServer and handleSocket and nulled by disconnectInternal; senders read
    // outputStream once and keep that reference for the whole frame.
    private var serverSocket: ServerSocket? = null
    private var socket: Socket? = null
    private var outputStream: DataOutputStream? = null
    private var readJob: Job? = null
    // Serializes every write so a frame's type byte, header and body reach the stream together.
    internal val sendMutex = Mutex()
    // Reset by connect and set by disconnect; while true, socket errors are swallowed and no
    // FAILED state is published.
    internal val isClosing = AtomicBoolean(false)

    // Last time any frame was read from the socket
    internal var lastSuccessfulReadMs = System.currentTimeMillis()
    private var heartbeatJob: Job? = null

    // Returns at once if already CONNECTED. Any exception other than the timeout comes back
    // through await and reaches the caller.
    override suspend fun connect(target: PeerDevice) {
        if (_state.value == ConnectionState.CONNECTED) return
        _state.value = ConnectionState.CONNECTING
        isClosing.set(false)

        // Running in a separate scope with its own Job keeps a failure from cancelling the
        // caller's scope; await rethrows it instead.
        val connectJob = CoroutineScope(Dispatchers.IO + Job()).async {
            runConnection()
        }

        try {
            withTimeout(60_000) {
                connectJob.await()
            }
        } catch (e: TimeoutCancellationException) {
            connectJob.cancel()
            // Cancelling does not unblock a server's accept; closing its socket does, and frees the port.
            try { serverSocket?.close() } catch (_: Exception) {}
            // A timeout during a deliberate disconnect is not reported as FAILED.
            if (!isClosing.get()) {
                _state.value = ConnectionState.FAILED
                Log.e(TAG, "[$id] Connection attempt timed out after 60000ms")
            }
        }
    }

    // Accepts exactly one client and hands it to handleSocket. An IOException, such as accept
    // aborting when the socket is closed, is rethrown unless a disconnect is in progress.
    internal suspend fun runServer() {
        Log.d(TAG, "[$id] Starting server on port $TRANSFER_PORT")
        try {
            serverSocket = ServerSocket(TRANSFER_PORT).apply {
                reuseAddress = true
            }
            Log.d(TAG, "[$id] Server socket bound, waiting for client...")
            serverSocket?.let { ss ->
                val clientSocket = ss.accept()
                if (clientSocket != null) {
                    handleSocket(clientSocket)
                }
            }
        } catch (e: IOException) {
            if (!isClosing.get()) {
                throw e
            }
        } finally {
            // Only the listening socket is closed here; the accepted socket stays open, so the
            // port is freed and no second client can be accepted.
            serverSocket?.close()
            serverSocket = null
        }
    }

    // Each attempt uses a new Socket, because a socket closed after a failed connect cannot be
    // connected again.
    internal suspend fun runClient(host: String) {
        // Brief pause before the first attempt
        delay(1000L)

        var lastException: IOException? = null
        for (attempt in 1..CONNECT_MAX_RETRIES) {
            Log.d(TAG, "[$id] Connecting to GO at $host:$TRANSFER_PORT (Attempt $attempt/$CONNECT_MAX_RETRIES)")
            val s = Socket()
            try {
                s.reuseAddress = true
                s.connect(InetSocketAddress(host, TRANSFER_PORT), CONNECT_TIMEOUT_MS)
                handleSocket(s)
                return
            } catch (e: IOException) {
                lastException = e
                Log.w(TAG, "[$id] Connection attempt $attempt failed: ${e.message}")
                try { s.close() } catch (_: Exception) {}
                if (attempt < CONNECT_MAX_RETRIES) {
                    delay(1500L)
                }
            }
        }
        // The fallback message is reached only if the retry count were zero, because every failed
        // attempt assigns lastException.
        throw lastException ?: IOException("Failed to connect after $CONNECT_MAX_RETRIES attempts")
    }

    // The output stream is opened first, so a failure there tears down before any CONNECTED state
    // or job exists. The read job runs in the constructor's scope, so it outlives the connect
    // scope.
    private fun handleSocket(newSocket: Socket) {
        socket = newSocket
        try {
            outputStream = DataOutputStream(BufferedOutputStream(newSocket.getOutputStream()))
        } catch (e: IOException) {
            Log.e(TAG, "Failed to get output stream", e)
            disconnectInternal()
            return
        }

        // Without this reset, a timestamp from construction or an earlier link could already
        // exceed 45000 ms at the first heartbeat check and drop a fresh connection.
        lastSuccessfulReadMs = System.currentTimeMillis()
        _state.value = ConnectionState.CONNECTED
        Log.i(TAG, "[$id] TCP Connected: ${newSocket.remoteSocketAddress}")

        startHeartbeat()

        readJob = scope.launch(Dispatchers.IO) {
            readSocket(newSocket, this@TcpTransportConnection)
        }
    }

    private fun startHeartbeat() {
        // Cancelling first ensures only one heartbeat loop writes at a time.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive && !isClosing.get()) {
                delay(HEARTBEAT_INTERVAL_MS)
                try {
                    // Check for stale connection
                    val idleMs = System.currentTimeMillis() - lastSuccessfulReadMs
                    if (idleMs > HEARTBEAT_TIMEOUT_MS) {
                        Log.w(TAG, "[$id] Heartbeat timeout: no data received for ${idleMs}ms")
                        _state.value = ConnectionState.DISCONNECTED
                        // This cancels the heartbeat job itself, and the break ends the loop
                        // without waiting for that cancellation to take effect.
                        disconnectInternal()
                        break
                    }
                    // A null stream means teardown already happened, so the loop stops.
                    val out = outputStream ?: break
                    sendMutex.withLock {
                        out.writeByte(FRAME_TYPE_HEARTBEAT.toInt())
                        out.flush()
                    }
                } catch (e: Exception) {
                    // A failed write marks DISCONNECTED and stops the heartbeat, but it does not
                    // close the socket.
                    Log.w(TAG, "[$id] Heartbeat write failed, disconnecting...", e)
                    _state.value = ConnectionState.DISCONNECTED
                    break
                }
            }
        }
    }

    // On the wire, a 5-byte body becomes 1 type byte, a 4-byte big-endian length and the 5 bytes,
    // 10 in all. Only the precondition checks throw; write errors are logged and passed to
    // handleSendFailure.
    override suspend fun send(bytes: ByteArray) {
        val out = outputStream ?: throw IOException("Not connected")
        if (_state.value != ConnectionState.CONNECTED) throw IOException("Socket not connected")
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    out.writeByte(FRAME_TYPE_APP_PLAINTEXT.toInt())
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // Because FAILED is set before teardown, the CONNECTED check in disconnectInternal leaves
    // FAILED in place.
    internal fun handleSendFailure() {
        if (isClosing.get()) return
        _state.value = ConnectionState.FAILED
        disconnectInternal()
    }

    /**
     * Sends a control message.
     */
    suspend fun sendControlMessage(text: String) {
        // Uses the same type byte and layout as send, so the receiver can't tell these frames
        // apart by type.
        val out = outputStream ?: throw IOException("Not connected")
        if (_state.value != ConnectionState.CONNECTED) throw IOException("Socket not connected")
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    out.writeByte(FRAME_TYPE_APP_PLAINTEXT.toInt())
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send control error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // The length counts UTF-8 bytes, not characters; "hé" writes a length of 3.
    suspend fun sendSignalingMessage(text: String) {
        val out = outputStream ?: throw IOException("Not connected")
        if (_state.value != ConnectionState.CONNECTED) throw IOException("Socket not connected")
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    out.writeByte(FRAME_TYPE_SIGNALING_PLAINTEXT.toInt())
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send signaling error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // The header is 1 + 4 + 8 + 4 = 17 bytes, so the largest audio frame is 4113 bytes. The
    // payload checks throw IllegalArgumentException before any I/O.
    suspend fun sendAudioFrame(sequence: Int, timestampMs: Long, payload: ByteArray) {
        val out = outputStream ?: throw IOException("Not connected")
        if (_state.value != ConnectionState.CONNECTED) throw IOException("Socket not connected")
        require(payload.isNotEmpty()) { "Audio payload is empty" }
        require(payload.size <= MAX_AUDIO_FRAME_BYTES) { "Audio payload too large: ${payload.size}" }
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    out.writeByte(FRAME_TYPE_AUDIO_RAW.toInt())
                    out.writeInt(sequence)
                    out.writeLong(timestampMs)
                    out.writeInt(payload.size)
                    out.write(payload)
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send audio frame error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // With the 17-byte header, the largest video frame is 393233 bytes.
    suspend fun sendVideoFrame(sequence: Int, timestampMs: Long, payload: ByteArray) {
        val out = outputStream ?: throw IOException("Not connected")
        if (_state.value != ConnectionState.CONNECTED) throw IOException("Socket not connected")
        require(payload.isNotEmpty()) { "Video payload is empty" }
        require(payload.size <= MAX_VIDEO_FRAME_BYTES) { "Video payload too large: ${payload.size}" }
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    out.writeByte(FRAME_TYPE_VIDEO_RAW.toInt())
                    out.writeInt(sequence)
                    out.writeLong(timestampMs)
                    out.writeInt(payload.size)
                    out.write(payload)
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send video frame error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // Unlike the text senders, there is no CONNECTED check here, and no length prefix is written;
    // the body is whatever ReliablePacket.toBytes returns.
    suspend fun sendReliablePacket(packet: ReliablePacket) {
        val out = outputStream ?: throw IOException("Not connected")
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                try {
                    out.writeByte(FRAME_TYPE_RELIABLE_BINARY.toInt())
                    out.write(ReliablePacket.toBytes(packet))
                    out.flush()
                } catch (e: Exception) {
                    Log.e(TAG, "[$id] Send reliable error", e)
                    handleSendFailure()
                }
            }
        }
    }

    // Only a missing output stream is checked here; the CONNECTED state isn't required.
    suspend fun sendFile(uri: Uri, context: Context) {
        val out = outputStream ?: throw IOException("Not connected")
        withContext(Dispatchers.IO) {
            // Streamed in chunks, so a large file is never held in memory whole.
            sendFileLocked(context, uri, out)
        }
    }

    internal fun getFileName(uri: Uri, context: Context): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex != -1) result = cursor.getString(columnIndex)
                }
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            if (result != null) {
                val cut = result.lastIndexOf('/')
                if (cut != -1) result = result.substring(cut + 1)
            }
        }
        return result ?: "p2p_file_${System.currentTimeMillis()}"
    }

    fun isConnected(): Boolean = _state.value == ConnectionState.CONNECTED

    override suspend fun disconnect() {
        // getAndSet makes repeated calls no-ops until connect clears the flag.
        if (isClosing.getAndSet(true)) return
        Log.d(TAG, "[$id] Disconnecting...")
        _state.value = ConnectionState.DISCONNECTED
        disconnectInternal()
    }

    // The jobs are cancelled before the streams close, and each close sits in its own try so one
    // failure doesn't skip the rest. Only CONNECTED is turned into DISCONNECTED, so a FAILED state
    // survives.
    internal fun disconnectInternal() {
        readJob?.cancel()
        readJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        try { outputStream?.close() } catch (_: Exception) {}
        outputStream = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        if (_state.value == ConnectionState.CONNECTED) _state.value = ConnectionState.DISCONNECTED
    }

    // Blocks the calling thread until disconnect returns.
    override fun close() {
        runBlocking {
            disconnect()
        }
    }
}
