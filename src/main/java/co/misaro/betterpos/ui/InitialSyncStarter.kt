package co.misaro.betterpos.ui

/** Starts the initial sync once the page has finished loading. */
internal class InitialSyncStarter(private val activity: MainActivity) {
    /**
     * Suspends until performInitialSync returns, so callers need a coroutine scope.
     */
    internal suspend fun start() {
        activity.syncManager.performInitialSync()
    }
}
