/*
 * Unit-checks the pieces of reliable delivery: ReliablePacket framing and header checks,
 * DedupFilter's UUID time-to-live and sliding sequence window, RetryPolicy's jittered backoff and
 * its give-up limits, ReliableSendQueue's single and cumulative acks, and one RetransmitScheduler
 * pass. The scheduler test runs on a TestScope with a StandardTestDispatcher, so virtual time
 * decides when the loop runs. The packets' retry deadlines, however, are compared with the wall
 * clock.
 */
package cn.fendatec.app.protocol

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    /**
     * Parses one frame from an in-memory byte stream.
     */
    private fun read(bytes: ByteArray) = ReliablePacket.fromStream(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun reliablePacketFrameRoundTripsAndRejectsBadHeaders() {
        // In UTF-8, "é" takes two bytes, so this payload is 6 bytes long, not 5.
        val packet = ReliablePacket.data(42, UUID.randomUUID(), "héllo".toByteArray(), piggybackAck = 7)
        val bytes = ReliablePacket.toBytes(packet)
        // A frame is the fixed header followed by the payload, with nothing after it.
        assertEquals(ReliablePacket.HEADER_SIZE + packet.payload.size, bytes.size)
        val back = read(bytes)
        assertEquals(packet, back)
        // A data frame asks for an ack, the piggyback ack of 7 sets its flag, and a first send is
        // not marked as a retransmit.
        assertTrue(back.requiresAck && back.hasPiggybackAck && !back.isRetransmit)

        // Changes one byte in a copy, so every case starts from the valid frame.
        fun broken(index: Int, value: Int) = bytes.copyOf().also { it[index] = value.toByte() }
        // Byte 0 is part of the magic number.
        assertEquals("Invalid magic number", assertThrows(IOException::class.java) { read(broken(0, 0)) }.message)
        // Byte 3 holds the version; 2 is refused, and the message names it.
        assertEquals("Unsupported protocol version: 2", assertThrows(IOException::class.java) { read(broken(3, 2)) }.message)
        // Byte 4 holds the packet type; the message shows it in lowercase hex.
        assertEquals("Unknown packet type: 0x7f", assertThrows(IOException::class.java) { read(broken(4, 0x7f)) }.message)
        // Bytes 50 to 53 hold the payload length as a big-endian int, and four 0xFF bytes read as
        // -1.
        val negative = bytes.copyOf().also { for (i in 50..53) it[i] = 0xFF.toByte() }
        assertEquals("Invalid payload length: -1", assertThrows(IOException::class.java) { read(negative) }.message)
        // A frame one byte short fails with an IOException.
        assertThrows(IOException::class.java) { read(bytes.copyOf(bytes.size - 1)) }
    }

    @Test
    fun dedupFilterDropsRepeatsByUuidWithinItsTtlAndBySequenceWindow() {
        // UUIDs are remembered for 50 ms, and the sequence window holds 8 numbers.
        val filter = DedupFilter(uuidTtlMs = 50, seqWindowSize = 8)
        val id = UUID.randomUUID()
        assertFalse(filter.isDuplicate(id, 1))
        // The same UUID within its time-to-live is a duplicate even with a new sequence number.
        assertTrue(filter.isDuplicate(id, 2))
        Thread.sleep(60)
        // After 60 ms the UUID has expired. Sequence 2 is accepted here, so the call rejected by
        // UUID above did not record it.
        assertFalse(filter.isDuplicate(id, 2))
        // A fresh UUID is still dropped because sequence 1 was already seen.
        assertTrue(filter.isDuplicate(UUID.randomUUID(), 1))

        assertFalse(filter.isDuplicate(UUID.randomUUID(), 20)) // window slides to 13..20
        // 12 lies below the window's start of 13, so it counts as a duplicate.
        assertTrue(filter.isDuplicate(UUID.randomUUID(), 12))
        // 13 is inside the window and not yet seen, so it passes.
        assertFalse(filter.isDuplicate(UUID.randomUUID(), 13))
        filter.clear()
        // clear forgets both the UUIDs and the sequence window.
        assertFalse(filter.isDuplicate(id, 1))
    }

    @Test
    fun retryPolicyBacksOffWithinBoundsAndGivesUp() {
        // The delays are random, so 50 draws each have to fall inside the bounds.
        repeat(50) {
            // The asserted bounds are 2000 ms and 8000 ms with ±30%, so the base doubles per
            // attempt; at attempt 30 the range tops out at 60000 ms.
            assertTrue(RetryPolicy.nextDelay(0) in 1_400L..2_600L)
            assertTrue(RetryPolicy.nextDelay(2) in 5_600L..10_400L)
            assertTrue(RetryPolicy.nextDelay(30) in 44_800L..60_000L)
        }
        // 4 retries at 119999 ms may still retry, while the first argument at 5, or the second at
        // 120000, stops retries by itself.
        assertTrue(RetryPolicy.shouldRetry(4, 119_999))
        assertFalse(RetryPolicy.shouldRetry(5, 0))
        assertFalse(RetryPolicy.shouldRetry(0, 120_000))
    }

    @Test
    fun sendQueueAcksSinglyAndCumulativelyAndClearFailsTheRest() {
        val queue = ReliableSendQueue()
        val sends = (1L..4L).map { PendingSend(UUID.randomUUID(), it, byteArrayOf(it.toByte())) }
        sends.forEach(queue::enqueue)
        // Acks sequence 3 alone, out of order, completing only that send as Delivered.
        queue.ack(3)
        assertEquals(SendResult.Delivered, sends[2].completer.getCompleted())
        // A cumulative ack of 2 completes 1 and 2; 3 is already gone, so only 4 stays pending.
        queue.ackBatch(2)
        assertEquals(listOf(4L), queue.pendingEntries().map { it.sequenceNumber })
        assertEquals(SendResult.Delivered, sends[0].completer.getCompleted())
        // Fails every pending send with the given reason and empties the queue.
        queue.clear("link lost")
        assertEquals(SendResult.Failed("link lost"), sends[3].completer.getCompleted())
        assertTrue(queue.pendingEntries().isEmpty())
    }

    @Test
    fun retransmitSchedulerSchedulesResendsWithTheFlagAndExpires() {
        // A StandardTestDispatcher runs nothing until the test advances virtual time or runs
        // current tasks.
        val scope = TestScope(StandardTestDispatcher())
        val queue = ReliableSendQueue()
        val resent = mutableListOf<ReliablePacket>()
        val scheduler = RetransmitScheduler(queue, scope = scope, sendFn = { resent += it })
        val fresh = PendingSend(UUID.randomUUID(), 1, "a".toByteArray())
        // A deadline of 1 ms after the epoch is long past, so this send is due on the first pass.
        val due = PendingSend(UUID.randomUUID(), 2, "b".toByteArray(), nextRetryAtMs = 1)
        // This send is already at 5 retries, so it is failed and removed instead of being resent.
        val spent = PendingSend(UUID.randomUUID(), 3, "c".toByteArray(), retryCount = 5, nextRetryAtMs = 1)
        listOf(fresh, due, spent).forEach(queue::enqueue)

        scope.launchTicker(scheduler)
        // The fresh send is not resent but is given a retry deadline in the future.
        assertTrue(fresh.nextRetryAtMs > System.currentTimeMillis())
        assertEquals(listOf(2L), resent.map { it.sequenceNumber })
        assertEquals(ReliablePacket.PacketType.DATA, resent[0].type)
        assertTrue(resent[0].isRetransmit && resent[0].requiresAck)
        assertArrayEquals("b".toByteArray(), resent[0].payload)
        // Exactly one resend of the due send happened before these asserts.
        assertEquals(1, due.retryCount)
        assertEquals(SendResult.Failed("Max retries exceeded"), spent.completer.getCompleted())
        // Only the exhausted send left the queue.
        assertEquals(listOf(1L, 2L), queue.pendingEntries().map { it.sequenceNumber })
        scheduler.cancel()
    }

    /**
     * ensureRunning suspends, so it is called through runBlocking. The loop then lives on the test
     * dispatcher: advancing 501 virtual ms and running current tasks gives it its pass before the
     * asserts.
     */
    private fun TestScope.launchTicker(scheduler: RetransmitScheduler) {
        kotlinx.coroutines.runBlocking { scheduler.ensureRunning() }
        advanceTimeBy(501)
        runCurrent()
    }
}
