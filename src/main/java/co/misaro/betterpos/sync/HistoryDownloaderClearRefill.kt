package co.misaro.betterpos.sync

/**
 * Discards the refill state kept in the store.
 */
internal suspend fun HistoryDownloader.clearRefillStep() {
    // Clears only refill state; progress is cleared separately by clearProgressStep.
    store.clearRefill()
}
