package cn.fendatec.app.transport

import android.net.Uri

import cn.fendatec.app.protocol.ReliablePacket

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Common interface all transport layers implement.
 */
interface ITransport {
    /** Human-readable transport name. */
    val name: String

    /** Current transport state as a reactive flow. */
    val state: StateFlow<TransportState>

    /** Reactive stream of transport lifecycle events. */
    val events: SharedFlow<TransportEvent>

    /** Returns true if the underlying hardware / service is available on this device. */
    val isAvailable: Boolean

    // ── Lifecycle ──

    /**
     * Starts discovering nearby peers.
     *
     * @param serviceId  Service identifier to discover.
     */
    suspend fun discover(serviceId: String)

    /**
     * Starts advertising this device to nearby peers.
     *
     * @param serviceId  Service identifier to advertise.
     * @param localName  Local device display name.
     */
    suspend fun advertise(serviceId: String, localName: String)

    /** Disconnects the transport. */
    suspend fun disconnect()

    /**
     * Initiates an outgoing connection to a discovered or known peer.
     *
     * @param endpointId  The peer's opaque endpoint identifier.
     * @param localName   Local device display name.
     */
    suspend fun connect(endpointId: String, localName: String)

    /**
     * Accepts a pending incoming connection from a remote endpoint.
     *
     * @param endpointId  The remote peer's opaque endpoint identifier.
     */
    suspend fun acceptConnection(endpointId: String)

    // ── Data send ──

    /**
     * Sends a signaling message as text.
     */
    suspend fun sendSignalingMessage(text: String): Result<Unit>

    /**
     * Sends a control message as text.
     */
    suspend fun sendControlMessage(text: String): Result<Unit>

    /**
     * Sends an encoded audio frame as binary data.
     *
     * @param sequence   Frame sequence number.
     * @param timestampMs Frame timestamp in milliseconds.
     * @param payload    Encoded audio data.
     */
    suspend fun sendAudioFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit>

    /**
     * Sends an encoded video frame as binary data.
     *
     * @param sequence    Frame sequence number.
     * @param timestampMs Frame timestamp in milliseconds.
     * @param payload     Encoded video data.
     */
    suspend fun sendVideoFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit>

    /**
     * Sends a reliable packet.
     *
     * @param packet The reliable packet to send.
     */
    suspend fun sendReliablePacket(packet: ReliablePacket): Result<Unit>

    /**
     * Sends a file over the transport.
     *
     * @param uri Content or file URI pointing to the file to transmit.
     */
    suspend fun sendFile(uri: Uri): Result<Unit>

    // ── Cleanup ──

    /**
     * Releases all resources held by this transport.
     */
    fun release()
}
