/*
 * Resends a packet over the transport, turning a failed send Result into a thrown exception.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.protocol.ReliablePacket

internal class RetransmitPacketHandler(
    private val model: EmergencyViewModel
) {
    suspend operator fun invoke(packet: ReliablePacket) {
        model.transport.sendReliablePacket(packet).getOrThrow()
    }
}
