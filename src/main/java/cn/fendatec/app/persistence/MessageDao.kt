/*
 * Reads and writes the outgoing_messages table, and the status literals in its queries depend on
 * Converters storing DeliveryStatus as its enum name.
 */
package cn.fendatec.app.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.UUID

/**
 * 待发送消息数据访问对象。
 * 确保处理消息持久化操作。
 */
@Dao
interface MessageDao {
    @Insert
    suspend fun insert(entity: OutgoingMessageEntity)

    /**
     * Rows come back oldest created_at first.
     */
    @Query("SELECT * FROM outgoing_messages WHERE delivery_status = 'PENDING' ORDER BY created_at ASC")
    suspend fun getPendingMessages(): List<OutgoingMessageEntity>

    /**
     * The comparison is strict, so seqNum 5 returns rows from 6 upward, of any status.
     */
    @Query("SELECT * FROM outgoing_messages WHERE sequence_number > :seqNum ORDER BY sequence_number ASC")
    suspend fun getMessagesWithSeqNumGreaterThan(seqNum: Long): List<OutgoingMessageEntity>

    /**
     * Returns null when no row matches, and with duplicate numbers which row comes back is
     * unspecified.
     */
    @Query("SELECT * FROM outgoing_messages WHERE sequence_number = :sequenceNumber LIMIT 1")
    suspend fun findBySequenceNumber(sequenceNumber: Long): OutgoingMessageEntity?

    @Query("SELECT * FROM outgoing_messages WHERE message_id = :messageId LIMIT 1")
    suspend fun findByMessageId(messageId: UUID): OutgoingMessageEntity?

    @Query("UPDATE outgoing_messages SET delivery_status = :status, delivered_at = :deliveredAt WHERE message_id = :messageId")
    suspend fun updateStatus(messageId: UUID, status: DeliveryStatus, deliveredAt: Long?)

    /**
     * Rows with a null delivered_at are never deleted, because comparing NULL is not true.
     */
    @Query("DELETE FROM outgoing_messages WHERE delivery_status = 'DELIVERED' AND delivered_at < :before")
    suspend fun deleteDeliveredMessagesOlderThan(before: Long)

    @Query("SELECT COUNT(*) FROM outgoing_messages WHERE delivery_status = 'PENDING'")
    suspend fun getPendingCount(): Int
}
