/*
 * Publishes one ReliablePacketReceived event on the transport's shared event flow, tagged with the
 * role it was built with.
 */
package cn.fendatec.app.transport

import cn.fendatec.app.protocol.ReliablePacket

class ReliablePacketEmitter(
    private val transport: WifiDirectTransport,
    private val roleId: String,
    private val packet: ReliablePacket
) {
    suspend operator fun invoke() {
        transport._events.emit(
            TransportEvent.ReliablePacketReceived(
                roleId = roleId,
                packet = packet
            )
        )
    }
}
