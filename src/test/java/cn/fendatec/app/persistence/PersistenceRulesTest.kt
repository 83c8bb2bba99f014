package cn.fendatec.app.persistence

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
        clearDatabase()
        val dao = MessageDatabase.getInstance(app).sequenceStateDao()
        val first = SequenceNumberAllocator(dao, batchSize = 3)
        assertEquals(listOf(1L, 2L, 3L, 4L), List(4) { first.nextSequenceNumber() })
        val restarted = SequenceNumberAllocator(dao, batchSize = 3)
        assertEquals(7L, restarted.nextSequenceNumber())
        assertEquals(8L, restarted.nextSequenceNumber())
    }

    @Test
    fun convertersRoundTripUuidsAndStatusesAndRejectUnknownStatuses() {
        val converters = Converters()
        val id = UUID.randomUUID()
        assertEquals(id, converters.toUUID(converters.fromUUID(id)))
        DeliveryStatus.entries.forEach { assertEquals(it, converters.toDeliveryStatus(converters.fromDeliveryStatus(it))) }
        assertNull(converters.toUUID(null))
        assertNull(converters.fromDeliveryStatus(null))
        assertThrows(IllegalArgumentException::class.java) { converters.toDeliveryStatus("SENDING") }
    }
}
