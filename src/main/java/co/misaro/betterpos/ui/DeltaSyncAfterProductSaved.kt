package co.misaro.betterpos.ui

private suspend fun MainActivity.deltaSyncAfterProductSaved() {
    syncManager.performDeltaSync(false, true)
}
