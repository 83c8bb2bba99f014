/*
 * Applies an acknowledgement: the acked sequence number leaves the send queue, and any stored
 * message with that number is marked delivered in storage and in the status map.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.persistence.OutgoingMessageEntity
import cn.fendatec.app.transport.TransportEvent
import kotlinx.coroutines.CoroutineScope

internal class DeliveryAckHandler(
    private val event: TransportEvent,
    private val model: EmergencyViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Throws ClassCastException unless the event is ReliablePacketReceived.
        val ackSeq = (event as TransportEvent.ReliablePacketReceived).packet.ackSequenceNumber
        model.sendQueue.ack(ackSeq)

        val message: OutgoingMessageEntity =
            model.messagePersister.findMessageBySequenceNumber(ackSeq) ?: return
        model.messagePersister.updateStatus(message.messageId, DeliveryStatus.DELIVERED)
        model._messageStatuses.value =
            model._messageStatuses.value + (message.messageId.toString() to DeliveryStatus.DELIVERED)
    }
}
