package co.misaro.betterpos.sync

/**
 * Discards the download progress kept in the store.
 */
internal suspend fun HistoryDownloader.clearProgressStep() {
    // Clears only progress; refill state is cleared separately by clearRefillStep.
    store.clearProgress()
}
