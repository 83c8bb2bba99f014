/*
 * Row model for a queued outgoing message: serialized payload, ordering number, delivery status,
 * retries and timestamps.
 */
package cn.fendatec.app.persistence

import java.util.UUID

data class OutgoingMessageEntity(
    val messageId: UUID,

    val sequenceNumber: Long,

    val serializedPayload: ByteArray,

    val status: DeliveryStatus,

    val retryCount: Int,

    val createdAt: Long,

    val deliveredAt: Long? = null
)
