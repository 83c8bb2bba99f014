/*
 * Exercises persistence on Robolectric's SQLite: sequence numbers reserved in batches and stored
 * through the sequence-state DAO, Room opening a hand-built database file at version 1, and the
 * type converters for UUID and DeliveryStatus.
 */
package cn.fendatec.app.persistence

import androidx.room.Room
import cn.fendatec.app.app
import cn.fendatec.app.clearDatabase
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceRulesTest {
    @Test
    fun sequenceNumbersRunOnFromOneAndResumePastTheReservedBatchAfterARestart() = runBlocking {
        // Clears the database so the stored sequence state starts fresh and numbering begins at 1.
        clearDatabase()
        val dao = MessageDatabase.getInstance(app).sequenceStateDao()
        val first = SequenceNumberAllocator(dao, batchSize = 3)
        // With a batch of 3, numbers 1 to 3 come from the first reservation and 4 needs a second
        // one, which reserves 4 to 6.
        assertEquals(listOf(1L, 2L, 3L, 4L), List(4) { first.nextSequenceNumber() })
        val restarted = SequenceNumberAllocator(dao, batchSize = 3)
        // A new allocator on the same DAO starts after the last reserved batch: 5 and 6 are
        // skipped, never reused, and numbering resumes at 7.
        assertEquals(7L, restarted.nextSequenceNumber())
        assertEquals(8L, restarted.nextSequenceNumber())
    }

    @Test
    fun aDatabaseFileWrittenAtTheDeclaredVersionOpensAsItIs() {
        app.deleteDatabase("earlier.db")
        app.openOrCreateDatabase("earlier.db", 0, null).use { db ->
            db.execSQL("CREATE TABLE `outgoing_messages` (`message_id` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `serialized_payload` BLOB NOT NULL, `status` TEXT NOT NULL, `retry_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `delivered_at` INTEGER, PRIMARY KEY(`message_id`))")
            db.execSQL("CREATE TABLE `sequence_state` (`id` INTEGER NOT NULL, `next_sequence_number` INTEGER NOT NULL, `last_acked_remote_seq` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.version = 1
        }
        val reopened = Room.databaseBuilder(app, MessageDatabase::class.java, "earlier.db").build()
        // Asking for the writable database forces Room to open the file; a version still at 1
        // means it was opened as it is.
        assertEquals(1, reopened.openHelper.writableDatabase.version)
        reopened.close()
    }

    @Test
    fun convertersRoundTripUuidsAndStatusesAndRejectUnknownStatuses() {
        val converters = Converters()
        val id = UUID.randomUUID()
        // Converting a UUID and converting it back gives the same value.
        assertEquals(id, converters.toUUID(converters.fromUUID(id)))
        // Every DeliveryStatus value survives the round trip.
        DeliveryStatus.entries.forEach { assertEquals(it, converters.toDeliveryStatus(converters.fromDeliveryStatus(it))) }
        // A null passes through the converters as null in both directions.
        assertNull(converters.toUUID(null))
        assertNull(converters.fromDeliveryStatus(null))
        // An unknown status name throws instead of mapping to some default status.
        assertThrows(IllegalArgumentException::class.java) { converters.toDeliveryStatus("SENDING") }
    }
}
