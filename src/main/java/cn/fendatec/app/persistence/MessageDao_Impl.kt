/*
 * Stores outgoing messages in the `outgoing_messages` table and reads them back for delivery
 * tracking. Writes (insert, status update, cleanup) run through performSuspending as read-write
 * transactions, and reads run as read-only calls without a transaction. Each read prepares a
 * statement, binds arguments by 1-based index, looks up column positions by name, maps rows to
 * OutgoingMessageEntity, and closes the statement in a finally block. UUIDs and DeliveryStatus
 * values pass through the shared __converters instance in both directions, so stored text must
 * round-trip through it.
 */
package cn.fendatec.app.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.util.UUID
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database handle for every query; assigned once in init from the constructor argument of the
   * same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by the insert adapter and every query, so writes and reads
   * encode UUIDs and statuses the same way.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and reused for every insert, so the SQL and bind logic are not recreated
   * per call.
   */
  private val __insertAdapterOfOutgoingMessageEntity: EntityInsertAdapter<OutgoingMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutgoingMessageEntity = object : EntityInsertAdapter<OutgoingMessageEntity>() {
      // OR REPLACE means a new row that clashes with an existing row on a key or unique constraint
      // replaces that row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outgoing_messages` (`message_id`,`sequence_number`,`serialized_payload`,`status`,`retry_count`,`created_at`,`delivered_at`) VALUES (?,?,?,?,?,?,?)"

      // Bind positions 1 to 7 must follow the column order listed in createQuery; reordering
      // either side would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: OutgoingMessageEntity) {
        // When the converter returns null, NULL is bound rather than text.
        val _tmp: String? = __converters.fromUUID(entity.messageId)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        statement.bindLong(2, entity.sequenceNumber)
        statement.bindBlob(3, entity.serializedPayload)
        val _tmp_1: String? = __converters.fromDeliveryStatus(entity.status)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        // retryCount is an Int widened to Long because SQLite binds integers as 64-bit values.
        statement.bindLong(5, entity.retryCount.toLong())
        statement.bindLong(6, entity.createdAt)
        // A null deliveredAt is stored as SQL NULL, marking a message that has no delivery time
        // yet.
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeliveredAt)
        }
      }
    }
  }

  /**
   * Runs the adapter inside a read-write transaction, so the insert either fully commits or leaves
   * the table unchanged.
   */
  public override suspend fun insert(entity: OutgoingMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutgoingMessageEntity.insert(_connection, entity)
  }

  public override suspend fun getPendingMessages(): List<OutgoingMessageEntity> {
    // Returns both PENDING and SENT rows, oldest sequence number first, so callers can resend in
    // the original order.
    val _sql: String = "SELECT * FROM outgoing_messages WHERE status = 'PENDING' OR status = 'SENT' ORDER BY sequence_number ASC"
    // The two flags mark the call read-only and not wrapped in a transaction, matching the other
    // SELECT methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name once before the loop, and a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequence_number")
        val _columnIndexOfSerializedPayload: Int = getColumnIndexOrThrow(_stmt, "serialized_payload")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "delivered_at")
        val _result: MutableList<OutgoingMessageEntity> = mutableListOf()
        // Each step() advances one row; an empty result leaves the loop at once and yields an
        // empty list.
        while (_stmt.step()) {
          var _tmp: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmp_1: UUID? = __converters.toUUID(_tmp)
          // A stored message_id that the converter cannot turn into a UUID stops the read with
          // IllegalStateException rather than building a partial entity.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          }
          val _tmpMessageId: UUID = _tmp_1
          val _tmpSequenceNumber: Long
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber)
          val _tmpSerializedPayload: ByteArray
          _tmpSerializedPayload = _stmt.getBlob(_columnIndexOfSerializedPayload)
          val _tmpStatus: DeliveryStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: DeliveryStatus? = __converters.toDeliveryStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'cn.fendatec.app.persistence.DeliveryStatus', but it was NULL.")
          }
          _tmpStatus = _tmp_3
          val _tmpRetryCount: Int
          // The stored 64-bit value is narrowed to Int to fit the entity field.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _item: OutgoingMessageEntity =
              OutgoingMessageEntity(_tmpMessageId,_tmpSequenceNumber,_tmpSerializedPayload,_tmpStatus,_tmpRetryCount,_tmpCreatedAt,_tmpDeliveredAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a conversion error is thrown
        // mid-loop.
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessagesWithSeqNumGreaterThan(seqNum: Long):
      List<OutgoingMessageEntity> {
    // Strict greater-than: with seqNum = 5, rows numbered 6 and 7 match but row 5 does not; only
    // PENDING or SENT rows qualify.
    val _sql: String = "SELECT * FROM outgoing_messages WHERE sequence_number > ? AND (status = 'PENDING' OR status = 'SENT')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite argument positions start at 1, unlike the 0-based column index used when reading.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seqNum)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequence_number")
        val _columnIndexOfSerializedPayload: Int = getColumnIndexOrThrow(_stmt, "serialized_payload")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "delivered_at")
        val _result: MutableList<OutgoingMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          var _tmp: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmp_1: UUID? = __converters.toUUID(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          }
          val _tmpMessageId: UUID = _tmp_1
          val _tmpSequenceNumber: Long
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber)
          val _tmpSerializedPayload: ByteArray
          _tmpSerializedPayload = _stmt.getBlob(_columnIndexOfSerializedPayload)
          val _tmpStatus: DeliveryStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: DeliveryStatus? = __converters.toDeliveryStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'cn.fendatec.app.persistence.DeliveryStatus', but it was NULL.")
          }
          _tmpStatus = _tmp_3
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _item: OutgoingMessageEntity =
              OutgoingMessageEntity(_tmpMessageId,_tmpSequenceNumber,_tmpSerializedPayload,_tmpStatus,_tmpRetryCount,_tmpCreatedAt,_tmpDeliveredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findBySequenceNumber(sequenceNumber: Long): OutgoingMessageEntity? {
    // LIMIT 1 means at most one row is read, and the lookup returns null when none matches.
    val _sql: String = "SELECT * FROM outgoing_messages WHERE sequence_number = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sequenceNumber)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequence_number")
        val _columnIndexOfSerializedPayload: Int = getColumnIndexOrThrow(_stmt, "serialized_payload")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "delivered_at")
        val _result: OutgoingMessageEntity?
        if (_stmt.step()) {
          var _tmp: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmp_1: UUID? = __converters.toUUID(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          }
          val _tmpMessageId: UUID = _tmp_1
          val _tmpSequenceNumber: Long
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber)
          val _tmpSerializedPayload: ByteArray
          _tmpSerializedPayload = _stmt.getBlob(_columnIndexOfSerializedPayload)
          val _tmpStatus: DeliveryStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: DeliveryStatus? = __converters.toDeliveryStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'cn.fendatec.app.persistence.DeliveryStatus', but it was NULL.")
          }
          _tmpStatus = _tmp_3
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          _result =
              OutgoingMessageEntity(_tmpMessageId,_tmpSequenceNumber,_tmpSerializedPayload,_tmpStatus,_tmpRetryCount,_tmpCreatedAt,_tmpDeliveredAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByMessageId(messageId: UUID): OutgoingMessageEntity? {
    // Looks up one message by its id; the id must be encoded by the same converter used on insert
    // for the text to match.
    val _sql: String = "SELECT * FROM outgoing_messages WHERE message_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The UUID is converted to the same text form used on insert so the equality check can
        // find the stored row.
        val _tmp: String? = __converters.fromUUID(messageId)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequence_number")
        val _columnIndexOfSerializedPayload: Int = getColumnIndexOrThrow(_stmt, "serialized_payload")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "delivered_at")
        val _result: OutgoingMessageEntity?
        if (_stmt.step()) {
          var _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmp_2: UUID? = __converters.toUUID(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.UUID', but it was NULL.")
          }
          val _tmpMessageId: UUID = _tmp_2
          val _tmpSequenceNumber: Long
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber)
          val _tmpSerializedPayload: ByteArray
          _tmpSerializedPayload = _stmt.getBlob(_columnIndexOfSerializedPayload)
          val _tmpStatus: DeliveryStatus
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_4: DeliveryStatus? = __converters.toDeliveryStatus(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'cn.fendatec.app.persistence.DeliveryStatus', but it was NULL.")
          }
          _tmpStatus = _tmp_4
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          _result =
              OutgoingMessageEntity(_tmpMessageId,_tmpSequenceNumber,_tmpSerializedPayload,_tmpStatus,_tmpRetryCount,_tmpCreatedAt,_tmpDeliveredAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingCount(): Int {
    // Counts only PENDING rows, unlike getPendingMessages, which also returns SENT rows.
    val _sql: String = "SELECT COUNT(*) FROM outgoing_messages WHERE status = 'PENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, so the result is 0 there.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback for the case where step() yields no row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(
    messageId: UUID,
    status: DeliveryStatus,
    deliveredAt: Long?,
  ) {
    // Changes status and delivered_at together by message id; an id with no stored row changes
    // nothing and raises no error.
    val _sql: String = "UPDATE outgoing_messages SET status = ?, delivered_at = ? WHERE message_id = ?"
    // Runs as a read-write transaction so both columns change together.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromDeliveryStatus(status)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Arguments bind in the order the placeholders appear: status, delivered_at, then
        // message_id.
        _argIndex = 2
        // Passing null for deliveredAt clears the stored delivery time.
        if (deliveredAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, deliveredAt)
        }
        _argIndex = 3
        val _tmp_1: String? = __converters.fromUUID(messageId)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        // One step() executes the UPDATE; its returned flag is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDeliveredMessagesOlderThan(before: Long) {
    // Removes DELIVERED rows whose delivery time is before the cutoff; rows with NULL delivered_at
    // never match because comparing NULL is not true.
    val _sql: String = "DELETE FROM outgoing_messages WHERE status = 'DELIVERED' AND delivered_at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // With before = 1000, a row delivered at 999 is deleted and one delivered at 1000 is kept.
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: this class builds its own Converters instance, so none has to be
     * supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
