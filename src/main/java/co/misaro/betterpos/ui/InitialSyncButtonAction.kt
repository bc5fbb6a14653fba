package co.misaro.betterpos.ui

/** Runs the initial sync for the initial-sync buttons. */
internal class InitialSyncButtonAction(private val activity: MainActivity) {
    internal suspend fun perform() {
        // Suspends until runInitialSync returns; the caller needs a coroutine scope.
        activity.runInitialSync()
    }
}
