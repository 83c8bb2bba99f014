package cn.fendatec.app.protocol

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "RetransmitScheduler"
private const val TICK_INTERVAL_MS = 500L

/**
 * Periodic retransmission driver.
 *
 * Runs a single coroutine that ticks every [TICK_INTERVAL_MS], inspects every
 * entry in [ReliableSendQueue], and either re-sends, marks expired, or waits —
 * depending on [RetryPolicy] and the entry's scheduled next-retry timestamp.
 *
 * One ticker coroutine is shared across ALL in-flight messages. It stops
 * itself once the queue is empty.
 */
class RetransmitScheduler(
    private val sendQueue: ReliableSendQueue,
    private val retryPolicy: RetryPolicy = RetryPolicy,
    private val scope: CoroutineScope,
    private val sendFn: suspend (ReliablePacket) -> Unit,
) {
    private var tickerJob: Job? = null
    private val mutex = Mutex()

    /** Start the ticker if not already running. Safe to call multiple times. */
    suspend fun ensureRunning() {
        // Held across the check and the launch so concurrent callers cannot start two tickers.
        mutex.withLock {
            val job = tickerJob
            // Tests isActive rather than null, so a ticker that stopped on an empty queue gets
            // replaced.
            if (job?.isActive == true) return
            tickerJob = scope.launch {
                while (isActive) {
                    delay(TICK_INTERVAL_MS)
                    processTick()
                    // Stops the ticker when nothing is pending; a later ensureRunning starts a fresh
                    // one. The check and the stop share ensureRunning's lock, so an entry enqueued
                    // between them still finds a ticker.
                    mutex.withLock {
                        if (sendQueue.pendingEntries().isEmpty()) cancel()
                    }
                }
            }
        }
    }

    /** Stop the ticker. */
    fun cancel() {
        tickerJob?.cancel()
        tickerJob = null
    }

    /**
     * Process one tick:
     * 1. Drop entries whose completer is already resolved.
     * 2. Retransmit entries whose [PendingSend.nextRetryAtMs] has elapsed.
     * 3. Complete entries with [SendResult.Failed] once the retry policy gives up.
     */
    private suspend fun processTick() {
        val now = System.currentTimeMillis()
        for (entry in sendQueue.pendingEntries()) {
            if (!entry.completer.isActive) {
                // Already resolved — clean up
                sendQueue.remove(entry.sequenceNumber)
                continue
            }

            val shouldSend = when {
                // A fresh entry is only scheduled here, not sent. Its first retransmit comes
                // 1.4–2.6 s later.
                entry.retryCount == 0 && entry.nextRetryAtMs == 0L -> {
                    // No retry scheduled yet; just schedule the first one
                    entry.nextRetryAtMs = now + retryPolicy.nextDelay(0)
                    continue
                }
                now >= entry.nextRetryAtMs -> retryPolicy.shouldRetry(entry.retryCount, entry.ageMs)
                else -> false // Not time yet
            }

            if (shouldSend) {
                // Incremented first, so after retransmit 1 the next one is due in nextDelay(1),
                // about 4 s.
                entry.retryCount++
                entry.nextRetryAtMs = now + retryPolicy.nextDelay(entry.retryCount)
                val retransmitPkt = ReliablePacket.data(
                    entry.sequenceNumber,
                    entry.messageId,
                    entry.serialized,
                ).copy(flags = 3)
                Log.d(TAG, "Retransmit seq=${entry.sequenceNumber} attempt=${entry.retryCount}")
                // Runs in its own coroutine so a slow sendFn does not stall the tick. A failed
                // send is only logged, and the entry stays queued.
                scope.launch {
                    try {
                        sendFn(retransmitPkt)
                    } catch (e: Exception) {
                        Log.e(TAG, "Send failed for seq=${entry.sequenceNumber}", e)
                    }
                }
            } else if (now >= entry.nextRetryAtMs) {
                // Expired — complete with failure
                Log.w(TAG, "Expired seq=${entry.sequenceNumber}")
                entry.completer.complete(SendResult.Failed("Max retries exceeded"))
                sendQueue.remove(entry.sequenceNumber)
            }
        }
    }
}
