package co.misaro.betterpos.ui

// Failures are swallowed; the applied count is not used.
internal suspend fun MainActivity.pushLiveStock(json: String) {
    runCatching {
        syncManager.applyLiveStock(json)
    }
}
