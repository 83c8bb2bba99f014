package cn.fendatec.app.protocol

/**
 * Exponential backoff retry policy with jitter.
 *
 * Delay formula: BASE_DELAY_MS * 2^min(retryCount, MAX_RETRIES) * (1 + jitter * random(-1, 1)),
 * capped at 60s.
 * Default: 2s, 4s, 8s, 16s, 32s  (base=2s, jitter=30%, max=5 retries)
 */
object RetryPolicy {
    private const val BASE_DELAY_MS = 2000L
    private const val MAX_RETRIES = 5
    private const val JITTER_FACTOR = 0.3
    private const val MAX_AGE_MS = 120_000L // 2 min total → mark failed

    fun nextDelay(retryCount: Int): Long {
        // The shift is capped at 5, so this term tops out at 64000 ms before jitter and the 60 s
        // cap.
        val exponential = BASE_DELAY_MS * (1L shl retryCount.coerceAtMost(MAX_RETRIES))
        // Spread evenly within ±30%: for retryCount 2, 8000 ms becomes 5600–10400 ms.
        val jitter = (exponential * JITTER_FACTOR * (Math.random() * 2 - 1)).toLong()
        return (exponential + jitter).coerceAtMost(60_000L)
    }

    fun shouldRetry(retryCount: Int, ageMs: Long): Boolean =
        retryCount < MAX_RETRIES && ageMs < MAX_AGE_MS
}
