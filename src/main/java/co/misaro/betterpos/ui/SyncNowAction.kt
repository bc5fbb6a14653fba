package co.misaro.betterpos.ui

/** Runs a delta sync without uploads, forcing a full authoritative pull, for the Sync Now button. */
internal class SyncNowAction(private val activity: MainActivity) {
    internal suspend fun perform() {
        // Uploads are excluded, so queued local changes stay pending after this pull.
        activity.syncManager.performDeltaSync(includeUploads = false, forceFullAuthoritative = true)
    }
}
