package co.misaro.betterpos.sync

import kotlinx.coroutines.delay

/**
 * Suspends for the given number of milliseconds.
 */
internal suspend fun pause(ms: Long) {
    // delay is cancellable, so cancelling the caller ends the pause early.
    delay(ms)
}
