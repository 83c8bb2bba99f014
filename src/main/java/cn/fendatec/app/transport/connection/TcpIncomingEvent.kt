/*
 * Events received over TCP, either a text message or a media frame with a sequence number, a
 * millisecond timestamp and raw payload bytes.
 */
package cn.fendatec.app.transport.connection

sealed class TcpIncomingEvent {

    data class Control(
        val text: String
    ) : TcpIncomingEvent()

    data class Signaling(
        val text: String
    ) : TcpIncomingEvent()

    /**
     * Data class equality compares ByteArray payloads by reference, not by content.
     */
    data class AudioFrame(
        val sequence: Int,
        val timestampMs: Long,
        val payload: ByteArray
    ) : TcpIncomingEvent()

    data class VideoFrame(
        val sequence: Int,
        val timestampMs: Long,
        val payload: ByteArray
    ) : TcpIncomingEvent()
}
