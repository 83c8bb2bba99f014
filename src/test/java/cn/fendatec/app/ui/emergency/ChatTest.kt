/*
 * Checks text, file and image messages between two linked phones, and the delivery statuses each
 * sent message moves through. [statusTrail] records every status change from a phone's status
 * flow. [received] collects the reliable packets a phone's transport takes in, so tests can assert
 * on ACKs and retransmissions as well as on what the chat shows. Other cases cover a peer that
 * stops acknowledging, a message left pending in the database before the view model starts, and
 * attachments that must arrive with identical bytes.
 */
package cn.fendatec.app.ui.emergency

import android.net.Uri
import androidx.lifecycle.viewModelScope
import cn.fendatec.app.app
import cn.fendatec.app.clearDatabase
import cn.fendatec.app.eventsOf
import cn.fendatec.app.hangUp
import cn.fendatec.app.linkedPhones
import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.persistence.MessageDatabase
import cn.fendatec.app.persistence.MessagePersister
import cn.fendatec.app.protocol.ReliablePacket
import cn.fendatec.app.transport.TransportEvent
import cn.fendatec.app.waitFor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun setUp() = clearDatabase()

    /** Every status each message of [phone] takes, in order. */
    private fun statusTrail(phone: EmergencyViewModel): Map<String, List<DeliveryStatus>> {
        // Maps each message id to its statuses; the map keeps filling after it is returned, for as
        // long as the collector below runs.
        val trail = mutableMapOf<String, MutableList<DeliveryStatus>>()
        // Unconfined: the collector runs inside each assignment, so no status is conflated away.
        CoroutineScope(Dispatchers.Unconfined).launch {
            phone.messageStatuses.collect { statuses ->
                statuses.forEach { (id, status) ->
                    val seen = trail.getOrPut(id) { mutableListOf() }
                    // Each emission carries the whole status map, so a status equal to the last
                    // one recorded is skipped and only changes are kept.
                    if (seen.lastOrNull() != status) seen += status
                }
            }
        }
        return trail
    }

    /** The reliable packets [phone]'s transport receives. */
    private fun received(phone: EmergencyViewModel) =
        phone.eventsOf(TransportEvent.ReliablePacketReceived::class.java)

    @Test
    fun textsGoAcrossWithDeliveryReceiptsOnceEach() {
        val (host, joiner) = linkedPhones()
        val trail = statusTrail(host)
        val atJoiner = received(joiner)

        host.sendMessage("hello")
        // Surrounding spaces are trimmed, so the joiner sees "are you safe?".
        host.sendMessage("  are you safe?  ")
        waitFor { joiner.messages.map { it.content }.containsAll(listOf("hello", "are you safe?")) }
        assertTrue(joiner.messages.none { it.isMe })
        val sent = host.messages.filter { it.isMe }
        assertEquals(setOf("hello", "are you safe?"), sent.map { it.content }.toSet())
        waitFor { sent.all { trail[it.messageId]?.lastOrNull() == DeliveryStatus.DELIVERED } }
        // Every sent message goes through exactly PENDING, SENT and DELIVERED, with no step
        // skipped or repeated.
        sent.forEach { assertEquals(listOf(DeliveryStatus.PENDING, DeliveryStatus.SENT, DeliveryStatus.DELIVERED), trail[it.messageId]) }

        // Blank text is refused with an error instead of being sent.
        host.sendMessage("   ")
        assertEquals("Message cannot be empty.", host.errorMessage.value)

        // A data packet with sequence 900 and its own message id is sent twice by the joiner. Two
        // ACKs for 900 come back, yet the host keeps one message, so a duplicate is acknowledged
        // but not stored again.
        val twice = ReliablePacket.data(900, UUID.randomUUID(), "sent twice".toByteArray())
        CoroutineScope(Dispatchers.Main).launch { repeat(2) { joiner.transport.sendReliablePacket(twice) } }
        waitFor { atJoiner.count { it.packet.type == ReliablePacket.PacketType.ACK && it.packet.ackSequenceNumber == 900L } == 2 }
        assertEquals(1, host.messages.count { it.content == "sent twice" })
        hangUp(host, joiner)
    }

    @Test
    fun unacknowledgedTextIsResentFlaggedThenFails() {
        val (host, joiner) = linkedPhones()
        joiner.viewModelScope.cancel() // the peer still receives but no longer acknowledges
        val atJoiner = received(joiner)

        host.sendMessage("anyone there?")
        waitFor { host.messages.any { it.isMe } }
        val id = UUID.fromString(host.messages.single { it.isMe }.messageId)
        // Waits for a resent copy that is flagged as a retransmit and still asks for an ACK.
        waitFor { atJoiner.any { it.packet.messageId == id && it.packet.isRetransmit && it.packet.requiresAck } }
        // While it is being resent, the message stays SENT.
        assertEquals(DeliveryStatus.SENT, host.messageStatuses.value[id.toString()])

        // Setting nextRetryAtMs to 0 makes the entry due at once, so the failure shows without
        // waiting out a back-off.
        host.sendQueue.pendingEntries().single().apply { retryCount = 5; nextRetryAtMs = 0 } // retries used up
        waitFor { host.messageStatuses.value[id.toString()] == DeliveryStatus.FAILED }
        hangUp(host, joiner)
    }

    @Test
    fun pendingMessageIsRestoredWhenTheViewModelStarts() {
        val db = MessageDatabase.getInstance(app)
        val persister = MessagePersister(db.messageDao(), db.sequenceStateDao())
        val id = UUID.randomUUID()
        // The message is written straight into the database before any view model exists;
        // runBlocking waits for the suspend calls.
        runBlocking { persister.persistMessage(id, persister.getNextSequenceNumber(), "still waiting".toByteArray()) }

        val phone = EmergencyViewModel(app)
        waitFor { phone.messages.isNotEmpty() }
        val restored = phone.messages.single()
        assertEquals(id.toString(), restored.messageId)
        assertEquals("still waiting", restored.content)
        assertTrue(restored.isMe)
        // On start, the view model loads it as the user's own message with status PENDING.
        assertEquals(DeliveryStatus.PENDING, phone.messageStatuses.value[restored.messageId])
    }

    @Test
    fun fileAndImageArriveAsFileProviderUrisWithTheSameBytes() {
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("meet at the north gate") }
        // 3,000 bytes of the values 0 to 250, repeating.
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        val (host, joiner) = linkedPhones()
        val alone = EmergencyViewModel(app)
        alone.sendFile(Uri.fromFile(notes))
        // A view model with no linked peer refuses to send a file.
        assertEquals("Peer is still entering the chat. Please wait a moment.", alone.errorMessage.value)
        host.sendFile(Uri.fromFile(notes))
        waitFor { joiner.messages.any { it.type == MessageType.FILE } }
        host.sendImage(Uri.fromFile(photo))
        waitFor { joiner.messages.any { it.type == MessageType.IMAGE } }

        for ((type, source) in listOf(MessageType.FILE to notes, MessageType.IMAGE to photo)) {
            val got = joiner.messages.single { it.type == type }
            val uri = got.attachmentUri!!
            assertEquals("content", uri.scheme)
            // Received attachments are served through the app's file provider, under an authority
            // built from the package name.
            assertEquals("${app.packageName}.emergencylink.fileprovider", uri.authority)
            assertEquals(source.name, got.fileName)
            assertArrayEquals(source.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
        // The sender's own entries show placeholder text rather than the file content.
        assertEquals(listOf("Sent file", "Sent an image"), host.messages.filter { it.isMe }.map { it.content })
        hangUp(host, joiner)
    }
}
