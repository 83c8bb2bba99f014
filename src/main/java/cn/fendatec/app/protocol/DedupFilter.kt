package cn.fendatec.app.protocol

import java.util.BitSet
import java.util.UUID

/**
 * Two-layer deduplication filter combining UUID tracking and sequence number sliding window.
 * Thread-safe.
 */
class DedupFilter(
    private val maxUuidEntries: Int = 10_000,
    private val uuidTtlMs: Long = 300_000L,
    private val seqWindowSize: Int = 256,
) {
    // Layer 1: UUID-based dedup (LinkedHashMap with access order, maps UUID to insertion time)
    private val seenUuids = object : LinkedHashMap<UUID, Long>(maxUuidEntries, 0.75f, true) {
        // Access order means the lookup in isDuplicate refreshes an entry's position, so the least
        // recently looked-up UUID is evicted once size exceeds maxUuidEntries.
        override fun removeEldestEntry(eldest: Map.Entry<UUID, Long>): Boolean {
            return size > maxUuidEntries
        }
    }

    // Layer 2: Sequence number sliding window
    private var seqBase: Long = 0
    private val seqBits = BitSet(seqWindowSize)

    /**
     * Returns true if this message is a duplicate and should be dropped.
     *
     * A message is a duplicate if:
     * - Its UUID has been seen within the TTL window
     * - Its sequence number is older than the window base, or falls within the window and has already been seen
     */
    @Synchronized
    fun isDuplicate(uuid: UUID, sequenceNumber: Long): Boolean {
        val now = System.currentTimeMillis()

        // Check UUID dedup
        val seenAt = seenUuids[uuid]
        // An entry older than the TTL does not count as a duplicate; the sequence check then
        // decides, and markSeen stamps it with the current time.
        if (seenAt != null && (now - seenAt) < uuidTtlMs) {
            return true
        }

        // Check sequence dedup
        if (sequenceNumber < seqBase) {
            // Sequence number is older than the window base — duplicate
            return true
        }
        // A number at or past the window end skips the bit check; markSeen moves the window so it
        // lands in the last slot.
        if (sequenceNumber < seqBase + seqWindowSize) {
            val offset = (sequenceNumber - seqBase).toInt()
            if (seqBits[offset]) {
                return true
            }
        }

        // Not a duplicate — mark as seen
        markSeen(uuid, sequenceNumber, now)
        return false
    }

    private fun markSeen(uuid: UUID, seqNum: Long, now: Long) {
        seenUuids[uuid] = now

        // Advance sequence window if needed
        if (seqNum >= seqBase + seqWindowSize) {
            // With base 0 and window 256, sequence 300 gives newBase 45 and advance 45, so 300
            // lands at offset 255.
            val newBase = seqNum - seqWindowSize + 1
            val advance = (newBase - seqBase).toInt()
            if (advance >= seqWindowSize) {
                // The gap is larger than the entire window — reset
                seqBits.clear()
            } else {
                // Shift all bits left by 'advance' positions and clear the vacated tail
                for (i in 0 until seqWindowSize - advance) {
                    // Ascending order reads each source bit before that position is overwritten.
                    seqBits[i] = seqBits[i + advance]
                }
                seqBits.clear(seqWindowSize - advance, seqWindowSize)
            }
            seqBase = newBase
        }

        // Mark the sequence number in the bit array
        val offset = (seqNum - seqBase).toInt()
        seqBits[offset] = true
    }

    @Synchronized
    fun clear() {
        seenUuids.clear()
        seqBits.clear()
        seqBase = 0
    }
}
