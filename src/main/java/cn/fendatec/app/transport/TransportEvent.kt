/*
 * Defines the closed set of events a transport can report, from discovery and connection through
 * incoming control, signaling, media, reliable and file data to progress, disconnect and errors.
 * Because the class is sealed, a `when` over these events can be exhaustive without an else
 * branch.
 */
package cn.fendatec.app.transport

import android.net.Uri
import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.protocol.ReliablePacket
import java.util.UUID

sealed class TransportEvent {
    object DiscoveryStarted : TransportEvent()
    /**
     * signalStrength defaults to null, so a device can be reported without a strength reading.
     */
    data class DeviceFound(
        val id: String,
        val name: String,
        val signalStrength: Int? = null,
    ) : TransportEvent()
    data class DeviceLost(val id: String) : TransportEvent()
    object AdvertisingStarted : TransportEvent()
    object ConnectionInitiated : TransportEvent()
    data class ControlMessageReceived(
        val roleId: String,
        val text: String,
    ) : TransportEvent()
    data class SignalingMessageReceived(
        val roleId: String,
        val text: String,
    ) : TransportEvent()
    /**
     * The generated equals and hashCode compare payload by array reference, not by content; the
     * same holds for AudioFrameReceived.
     */
    data class VideoFrameReceived(
        val roleId: String,
        val sequence: Int,
        val timestampMs: Long,
        val payload: ByteArray,
    ) : TransportEvent()
    data class AudioFrameReceived(
        val roleId: String,
        val sequence: Int,
        val timestampMs: Long,
        val payload: ByteArray,
    ) : TransportEvent()
    data class ReliablePacketReceived(
        val roleId: String,
        val packet: ReliablePacket,
    ) : TransportEvent()
    data class ReliableStatusChanged(
        val messageId: UUID,
        val status: DeliveryStatus,
    ) : TransportEvent()
    data class FileReceived(
        val roleId: String,
        val fileName: String,
        val uri: Uri,
    ) : TransportEvent()
    /**
     * Both values are Longs, so byte counts above the Int range are held without overflow.
     */
    data class Progress(
        val bytes: Long,
        val total: Long,
    ) : TransportEvent()
    object Disconnected : TransportEvent()
    data class Error(val message: String) : TransportEvent()
}
