/*
 * Sends a user's text message: trims it and rejects blank input, then stores it as PENDING with a
 * fresh UUID and sequence number. It then shows the message locally, registers it for pending-send
 * tracking, transmits it and marks it SENT on success.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.protocol.PendingSend
import cn.fendatec.app.protocol.ReliablePacket
import java.util.UUID

internal suspend fun EmergencyViewModel.sendMessageBody(text: String) {
    val trimmed = text.trim()
    // Whitespace-only input also trims to empty and is rejected here.
    if (trimmed.isEmpty()) {
        _errorMessage.value = "Message cannot be empty."
        return
    }

    val messageId = UUID.randomUUID()
    val seqNum = messagePersister.getNextSequenceNumber()
    val content = trimmed.toByteArray(Charsets.UTF_8)
    // Stored before sending, so later status updates by messageId find a stored row.
    messagePersister.persistMessage(messageId, seqNum, content, DeliveryStatus.PENDING)

    val displayMessage = ChatMessage(
        messageId = messageId.toString(),
        sender = _appUsername.value,
        content = trimmed,
        isMe = true,
        type = MessageType.TEXT
    )
    addMessageIfAbsent(displayMessage)
    _messageStatuses.value = _messageStatuses.value + (displayMessage.messageId to DeliveryStatus.PENDING)

    val packet = ReliablePacket.data(seqNum, messageId, trimmed.toByteArray(Charsets.UTF_8))
    trackPendingSend(PendingSend(
        messageId = messageId,
        sequenceNumber = seqNum,
        serialized = trimmed.toByteArray(Charsets.UTF_8)
    ))

    val sendResult = transport.sendReliablePacket(packet)
    // Started whether or not the first send succeeded.
    retransmitScheduler.ensureRunning()

    if (sendResult.isFailure) {
        _errorMessage.value = "Send failed: ${sendResult.exceptionOrNull()?.message}"
        // On failure the status stays PENDING; only a Failed result from the tracked completer
        // marks it FAILED.
        _messageStatuses.value = _messageStatuses.value + (displayMessage.messageId to DeliveryStatus.PENDING)
    } else {
        _messageStatuses.value = _messageStatuses.value + (displayMessage.messageId to DeliveryStatus.SENT)
        messagePersister.updateStatus(messageId, DeliveryStatus.SENT)
        touchActivity()
    }
}
