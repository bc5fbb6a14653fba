/*
 * Asks syncManager for a delta sync, passing false, then true.
 */
package co.misaro.betterpos.ui

internal suspend fun MainActivity.deltaSyncAfterProductSaved() {
    syncManager.performDeltaSync(false, true)
}
