/*
 * Translates each event read from the TCP connection into the matching TransportEvent and emits it
 * on WifiDirectTransport's shared event flow. Every event carries the roleId this collector was
 * built with, which executeTcpConnection sets to "host" or "client". TcpIncomingEventsReader
 * passes an instance to collect, so emit runs once per incoming event, in arrival order.
 */
package cn.fendatec.app.transport

import cn.fendatec.app.transport.connection.TcpIncomingEvent

import kotlinx.coroutines.flow.FlowCollector

class TcpIncomingEventCollector(
    private val transport: WifiDirectTransport,
    private val roleId: String
) : FlowCollector<TcpIncomingEvent> {
    override suspend fun emit(value: TcpIncomingEvent) {
        // Each branch copies its fields unchanged, so frame sequence, timestamp and payload reach
        // subscribers exactly as received.
        when (value) {
            is TcpIncomingEvent.Control -> {
                transport._events.emit(
                    TransportEvent.ControlMessageReceived(roleId = roleId, text = value.text)
                )
            }

            is TcpIncomingEvent.Signaling -> {
                transport._events.emit(
                    TransportEvent.SignalingMessageReceived(roleId = roleId, text = value.text)
                )
            }

            is TcpIncomingEvent.AudioFrame -> {
                transport._events.emit(
                    TransportEvent.AudioFrameReceived(
                        roleId = roleId,
                        sequence = value.sequence,
                        timestampMs = value.timestampMs,
                        payload = value.payload
                    )
                )
            }

            is TcpIncomingEvent.VideoFrame -> {
                transport._events.emit(
                    TransportEvent.VideoFrameReceived(
                        roleId = roleId,
                        sequence = value.sequence,
                        timestampMs = value.timestampMs,
                        payload = value.payload
                    )
                )
            }
        }
    }
}
