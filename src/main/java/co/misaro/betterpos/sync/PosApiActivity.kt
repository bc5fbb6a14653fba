/*
 * Records when the last POS API request happened, using a monotonic millisecond clock, so callers
 * can wait for a quiet spell. record() stamps the time, and awaitQuiet polls until that gap
 * reaches quietMs or maxWaitMs runs out.
 */
package co.misaro.betterpos.sync

import kotlinx.coroutines.delay

object PosApiActivity {
    const val QUIET_MS = 3_000L
    const val MAX_WAIT_MS = 20_000L

    private fun clock(): Long = System.nanoTime() / 1_000_000L

    @Volatile
    private var lastRequestAtMs = 0L

    fun record() {
        lastRequestAtMs = clock()
    }

    fun quietForMs(): Long {
        val last = lastRequestAtMs
        // A zero stamp means nothing was recorded yet, which counts as endlessly quiet.
        return if (last <= 0L) Long.MAX_VALUE else clock() - last
    }

    /** Returns false if the POS never went quiet within [maxWaitMs]. */
    suspend fun awaitQuiet(quietMs: Long = QUIET_MS, maxWaitMs: Long = MAX_WAIT_MS): Boolean {
        val deadline = clock() + maxWaitMs
        while (true) {
            val quietFor = quietForMs()
            if (quietFor >= quietMs) return true
            val remaining = deadline - clock()
            if (remaining <= 0L) return false
            // Sleeps just until the gap would reach quietMs, at least 10 ms and no past the
            // deadline; e.g. quiet 1,200 of 3,000 ms sleeps 1,800 ms.
            delay(minOf(quietMs - quietFor, remaining).coerceAtLeast(10L))
        }
    }
}
