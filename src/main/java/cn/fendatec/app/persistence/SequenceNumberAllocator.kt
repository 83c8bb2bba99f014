/*
 * Hands out increasing sequence numbers, writing to storage once per block of batchSize rather
 * than once per number. initialize loads the stored next number or creates the state row, and
 * nextSequenceNumber, serialized by a mutex, calls it on first use and counts within the reserved
 * block in memory.
 */
package cn.fendatec.app.persistence

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SequenceNumberAllocator(
    private val sequenceStateDao: SequenceStateDao,
    private val batchSize: Int = 100
) {
    private val mutex = Mutex()
    private var currentSeqNum = 1L
    private var batchRemaining = 0
    private var initialized = false

    suspend fun initialize() {
        val state = sequenceStateDao.getState()
        if (state != null) {
            currentSeqNum = state.nextSequenceNumber
            initialized = true
        } else {
            val initialState = SequenceStateEntity(
                nextSequenceNumber = 1L,
                lastAckedRemoteSeq = 0L
            )
            sequenceStateDao.upsertState(initialState)
            currentSeqNum = 1L
            initialized = true
        }
    }

    suspend fun nextSequenceNumber(): Long = mutex.withLock {
        if (!initialized) {
            initialize()
        }
        // Reserve a new block of numbers in storage once the current one is used up
        if (batchRemaining <= 0) {
            // With batchSize 100 and currentSeqNum 1, storage is set to 101 and 1..100 are then
            // served from memory; after a restart initialize resumes at 101, skipping any numbers
            // of the block that were never served.
            val nextBatch = currentSeqNum + batchSize
            sequenceStateDao.updateNextSequenceNumber(nextBatch)
            batchRemaining = batchSize
        }
        batchRemaining--
        val result = currentSeqNum
        currentSeqNum++
        result
    }

    /**
     * Last number handed out, or 0 before any; read without taking the mutex.
     */
    fun currentValue(): Long = currentSeqNum - 1
}
