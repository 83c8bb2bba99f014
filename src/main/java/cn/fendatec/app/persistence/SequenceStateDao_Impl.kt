/*
 * Implements SequenceStateDao over a RoomDatabase by preparing SQL statements, binding fields by
 * position and running each call inside performSuspending. Writes run with read-only false inside
 * a transaction, while getState runs read-only without one. The insert and update adapters are
 * built once in init and reused, while getState and updateNextSequenceNumber prepare a statement
 * on each call and close it in finally.
 */
package cn.fendatec.app.persistence

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class SequenceStateDao_Impl(
  __db: RoomDatabase,
) : SequenceStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSequenceStateEntity: EntityInsertAdapter<SequenceStateEntity>

  private val __updateAdapterOfSequenceStateEntity: EntityDeleteOrUpdateAdapter<SequenceStateEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE removes any row with a conflicting id and writes the new one, which gives
    // upsertState its replace behaviour.
    this.__insertAdapterOfSequenceStateEntity = object : EntityInsertAdapter<SequenceStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sequence_state` (`id`,`next_sequence_number`,`last_acked_remote_seq`) VALUES (?,?,?)"

      // Placeholders are 1-based and follow the column list: id, next_sequence_number,
      // last_acked_remote_seq; the Int id is widened to Long.
      protected override fun bind(statement: SQLiteStatement, entity: SequenceStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.nextSequenceNumber)
        statement.bindLong(3, entity.lastAckedRemoteSeq)
      }
    }
    this.__updateAdapterOfSequenceStateEntity = object : EntityDeleteOrUpdateAdapter<SequenceStateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sequence_state` SET `id` = ?,`next_sequence_number` = ?,`last_acked_remote_seq` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SequenceStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.nextSequenceNumber)
        statement.bindLong(3, entity.lastAckedRemoteSeq)
        // The fourth placeholder is the WHERE key, so the row matched is the one whose id equals
        // the entity's id.
        statement.bindLong(4, entity.id.toLong())
      }
    }
  }

  public override suspend fun upsertState(state: SequenceStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSequenceStateEntity.insert(_connection, state)
  }

  public override suspend fun updateState(state: SequenceStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSequenceStateEntity.handle(_connection, state)
  }

  public override suspend fun getState(): SequenceStateEntity? {
    val _sql: String = "SELECT * FROM sequence_state WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name and throw if the result lacks one, so a schema
        // mismatch fails here instead of reading the wrong columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNextSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "next_sequence_number")
        val _columnIndexOfLastAckedRemoteSeq: Int = getColumnIndexOrThrow(_stmt, "last_acked_remote_seq")
        // step returns false when no row with id 1 exists, which yields null; only the first row
        // is read.
        val _result: SequenceStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpNextSequenceNumber: Long
          _tmpNextSequenceNumber = _stmt.getLong(_columnIndexOfNextSequenceNumber)
          val _tmpLastAckedRemoteSeq: Long
          _tmpLastAckedRemoteSeq = _stmt.getLong(_columnIndexOfLastAckedRemoteSeq)
          // Argument order must match the constructor: id, next sequence number, last acked remote
          // sequence.
          _result = SequenceStateEntity(_tmpId,_tmpNextSequenceNumber,_tmpLastAckedRemoteSeq)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateNextSequenceNumber(nextSeq: Long): Unit {
    val _sql: String = "UPDATE sequence_state SET next_sequence_number = ? WHERE id = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nextSeq)
        // step runs the update; when no row with id 1 exists, it changes nothing and returns
        // without error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column binds as a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
