/*
 * Routes each transport event: control messages go to the handshake handler, disconnects trigger
 * the transport's disconnect handling, and every other event, device discoveries included, is
 * re-emitted unchanged on the transport's event flow.
 */
package cn.fendatec.app.transport

import kotlinx.coroutines.flow.FlowCollector

class EventCollector(private val transport: WifiDirectTransport) : FlowCollector<TransportEvent> {
    override suspend fun emit(event: TransportEvent) {
        if (event is TransportEvent.ControlMessageReceived) {
            transport.handleHandshakeMessage(event.text)
        } else if (event is TransportEvent.DeviceFound) {
            transport._events.emit(event)
        } else if (event is TransportEvent.Disconnected) {
            transport.handleDisconnect()
        } else {
            // Forward every other event unchanged
            transport._events.emit(event)
        }
    }
}
