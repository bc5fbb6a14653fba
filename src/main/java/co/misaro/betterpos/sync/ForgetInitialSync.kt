package co.misaro.betterpos.sync

/** Clears the stored flag that marks the initial sync as done. */
internal suspend fun SyncManager.forgetInitialSync() {
    // Only this flag is cleared; no tables or queued edits change.
    serverConfigStore.clearInitialSyncDone()
}
