/*
 * Holds one outbound message's serialized bytes with its id, sequence number, retry counters and a
 * deferred that receives its SendResult; retryCount and nextRetryAtMs are mutable, so instances
 * change in place.
 */
package cn.fendatec.app.protocol

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

data class PendingSend(
    val messageId: UUID,
    val sequenceNumber: Long,
    val serialized: ByteArray,
    val createdAt: Long = System.currentTimeMillis(),
    var retryCount: Int = 0,
    var nextRetryAtMs: Long = 0L,
    val completer: CompletableDeferred<SendResult> = CompletableDeferred(),
) {
    /**
     * Recomputed from the wall clock on every read, so it keeps growing between calls.
     */
    val ageMs: Long get() = System.currentTimeMillis() - createdAt

    // Identity is the message id and sequence number; payload and retry state are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingSend) return false
        return messageId == other.messageId && sequenceNumber == other.sequenceNumber
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so equal entries always share a hash.
        return messageId.hashCode() * 31 + sequenceNumber.hashCode()
    }
}
