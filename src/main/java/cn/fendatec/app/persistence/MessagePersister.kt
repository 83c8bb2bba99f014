/*
 * Hands out increasing sequence numbers from a stored counter, and records outgoing messages and
 * their delivery status through two DAOs. Only number allocation is serialized by the mutex; the
 * message methods call the DAO directly.
 */
package cn.fendatec.app.persistence

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessagePersister(
    private val messageDao: MessageDao,
    private val sequenceStateDao: SequenceStateDao
) {
    /**
     * Makes the read of the counter and its increment one step, so concurrent callers of this
     * instance never get the same number.
     */
    private val sequenceMutex = Mutex()

    suspend fun getNextSequenceNumber(): Long {
        return sequenceMutex.withLock {
            val current = sequenceStateDao.getState()
            // With no stored state, the first number is 1 and the stored next value becomes 2.
            val next = current?.nextSequenceNumber ?: 1L

            if (current == null) {
                sequenceStateDao.upsertState(
                    SequenceStateEntity(
                        nextSequenceNumber = next + 1
                    )
                )
            } else {
                sequenceStateDao.updateNextSequenceNumber(next + 1)
            }

            next
        }
    }

    suspend fun persistMessage(
        messageId: UUID,
        sequenceNumber: Long,
        payload: ByteArray,
        status: DeliveryStatus = DeliveryStatus.PENDING
    ) {
        // New rows start with retryCount 0 and createdAt set to the current wall-clock time.
        messageDao.insert(
            OutgoingMessageEntity(
                messageId = messageId,
                sequenceNumber = sequenceNumber,
                serializedPayload = payload,
                status = status,
                retryCount = 0,
                createdAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun updateStatus(messageId: UUID, status: DeliveryStatus) {
        messageDao.updateStatus(
            messageId = messageId,
            status = status,
            deliveredAt = if (status == DeliveryStatus.DELIVERED) System.currentTimeMillis() else null
        )
    }

    suspend fun getPendingMessages(): List<OutgoingMessageEntity> {
        return messageDao.getPendingMessages()
    }

    suspend fun findMessageBySequenceNumber(sequenceNumber: Long): OutgoingMessageEntity? {
        return messageDao.findBySequenceNumber(sequenceNumber)
    }

    suspend fun findMessageById(messageId: UUID): OutgoingMessageEntity? {
        return messageDao.findByMessageId(messageId)
    }
}
