package co.misaro.betterpos.sync

/**
 * Waits for the activity to go quiet, never longer than 20 seconds or the
 * caller's limit, whichever is smaller.
 */
internal suspend fun awaitQuietCapped(maxWaitMs: Long): Boolean {
    // With maxWaitMs of 5_000 the wait is 5 seconds; 60_000 gives 20.
    return PosApiActivity.awaitQuiet(maxWaitMs = minOf(PosApiActivity.MAX_WAIT_MS, maxWaitMs))
}
