package co.misaro.betterpos.ui

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.autoUpdateLoop() {
    while (true) {
        val wait = nextUpdateCheckAt - System.currentTimeMillis()
        // Wakes early when an immediate check is requested; null means the wait ran out.
        val trigger = if (wait > 0) {
            withTimeoutOrNull(wait) { awaitUpdateCheckNow() }
        } else {
            Unit
        }
        // Re-reads nextUpdateCheckAt, so a moved deadline is honoured before checking.
        if (trigger == null) continue
        // Joining keeps this loop from starting overlapping checks.
        startUpdateCheck().join()
        // Drop a request that arrived while the check was running.
        updateCheckNow.tryReceive()
    }
}
