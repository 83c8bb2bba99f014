/*
 * Waits for a tracked send's outcome and, on failure, marks the message FAILED in storage and in
 * the UI status map.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.protocol.PendingSend
import cn.fendatec.app.protocol.SendResult

internal suspend fun EmergencyViewModel.trackPendingSendBody(entry: PendingSend) {
    when (entry.completer.await()) {
        SendResult.Delivered -> { }
        is SendResult.Failed -> {
            val current = messagePersister.findMessageById(entry.messageId)
            // A message already DELIVERED is never downgraded; a missing record (null) is still
            // marked FAILED.
            if (current?.status != DeliveryStatus.DELIVERED) {
                messagePersister.updateStatus(entry.messageId, DeliveryStatus.FAILED)
                _messageStatuses.value = _messageStatuses.value + (entry.messageId.toString() to DeliveryStatus.FAILED)
            }
        }
    }
}
