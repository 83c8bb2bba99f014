package cn.fendatec.app.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDatabase_Impl : MessageDatabase() {
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _sequenceStateDao: Lazy<SequenceStateDao> = lazy {
    SequenceStateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "55994f1b21e9a3d6b91339f09c69aed5", "209726a4b7c7a0cab6d155f7940eee13") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outgoing_messages` (`message_id` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `serialized_payload` BLOB NOT NULL, `status` TEXT NOT NULL, `retry_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `delivered_at` INTEGER, PRIMARY KEY(`message_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sequence_state` (`id` INTEGER NOT NULL, `next_sequence_number` INTEGER NOT NULL, `last_acked_remote_seq` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '55994f1b21e9a3d6b91339f09c69aed5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `outgoing_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `sequence_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsOutgoingMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutgoingMessages.put("message_id", TableInfo.Column("message_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("sequence_number", TableInfo.Column("sequence_number",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("serialized_payload", TableInfo.Column("serialized_payload",
            "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("retry_count", TableInfo.Column("retry_count", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("created_at", TableInfo.Column("created_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoingMessages.put("delivered_at", TableInfo.Column("delivered_at", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutgoingMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutgoingMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutgoingMessages: TableInfo = TableInfo("outgoing_messages",
            _columnsOutgoingMessages, _foreignKeysOutgoingMessages, _indicesOutgoingMessages)
        val _existingOutgoingMessages: TableInfo = read(connection, "outgoing_messages")
        if (!_infoOutgoingMessages.equals(_existingOutgoingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outgoing_messages(cn.fendatec.app.persistence.OutgoingMessageEntity).
              | Expected:
              |""".trimMargin() + _infoOutgoingMessages + """
              |
              | Found:
              |""".trimMargin() + _existingOutgoingMessages)
        }
        val _columnsSequenceState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSequenceState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSequenceState.put("next_sequence_number", TableInfo.Column("next_sequence_number",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSequenceState.put("last_acked_remote_seq", TableInfo.Column("last_acked_remote_seq",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSequenceState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSequenceState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSequenceState: TableInfo = TableInfo("sequence_state", _columnsSequenceState,
            _foreignKeysSequenceState, _indicesSequenceState)
        val _existingSequenceState: TableInfo = read(connection, "sequence_state")
        if (!_infoSequenceState.equals(_existingSequenceState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sequence_state(cn.fendatec.app.persistence.SequenceStateEntity).
              | Expected:
              |""".trimMargin() + _infoSequenceState + """
              |
              | Found:
              |""".trimMargin() + _existingSequenceState)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "outgoing_messages",
        "sequence_state")
  }

  public override fun clearAllTables() {
    super.performClear(false, "outgoing_messages", "sequence_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SequenceStateDao::class, SequenceStateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun sequenceStateDao(): SequenceStateDao = _sequenceStateDao.value
}
