/*
 * Defines the Room database holding outgoing messages and sequence state, and hands out one shared
 * instance built lazily under a lock with write-ahead logging.
 */
package cn.fendatec.app.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [OutgoingMessageEntity::class, SequenceStateEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MessageDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun sequenceStateDao(): SequenceStateDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to callers that read it without
         * taking the lock.
         */
        @Volatile
        private var INSTANCE: MessageDatabase? = null

        /**
         * Uses the application context, so the shared database does not keep a shorter-lived
         * context alive.
         */
        fun getInstance(context: Context): MessageDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so concurrent callers share one database
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MessageDatabase::class.java,
                    "message_database"
                )
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
                // Storing the instance before releasing the lock lets later callers return through
                // the fast path.
                INSTANCE = instance
                instance
            }
        }
    }
}
