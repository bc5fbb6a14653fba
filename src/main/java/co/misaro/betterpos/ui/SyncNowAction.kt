package co.misaro.betterpos.ui

/** Runs a manual delta sync, with a full history pull, for the Sync Now button. */
internal class SyncNowAction(private val activity: MainActivity) {
    internal suspend fun perform() {
        // A manual run: queued local changes upload first, and the pull is never postponed by the
        // automatic retry policy.
        activity.syncManager.performDeltaSync(automatic = false, syncNow = true)
    }
}
