package co.misaro.betterpos.sync

import kotlin.jvm.internal.Ref

/**
 * Waits for idle through [SyncManager.historyWaitForIdle], out of the
 * [SyncManager.historyWaitBudgetMs] that is left, and adds the time spent to [waitedMs].
 * Returns false at once when the budget is already spent.
 */
internal suspend fun SyncManager.waitForHistoryBudget(waitedMs: Ref.LongRef): Boolean {
    val remaining = historyWaitBudgetMs - waitedMs.element
    // Budget already used up or overrun, so skip waiting.
    if (remaining <= 0) return false
    val started = System.currentTimeMillis()
    val idle = historyWaitForIdle(remaining)
    // Clamped at zero so a backward clock step never lowers the total waited.
    waitedMs.element += (System.currentTimeMillis() - started).coerceAtLeast(0)
    return idle
}
