package co.misaro.betterpos.sync

/** Visible state of the sync engine. */
data class SyncState(
    val isSyncing: Boolean = false,
    /** Time of the last successful cycle; null until the first one completes. */
    val lastSyncAt: Long? = null,
    /** Changes saved locally but not yet uploaded. */
    val pendingUploadCount: Int = 0,
    /** Last cycle error, or null when the last cycle succeeded. */
    val lastError: String? = null,
    /** True when the last cycle ended because the session is no longer accepted. */
    val authExpired: Boolean = false,
    /** Catalog rows fetched so far during a catalog download. */
    val catalogReceived: Int? = null,
    /** Total catalog rows, shown while the catalog download runs. */
    val catalogTotal: Int? = null,
    /** Summary of edits the server refused. */
    val refusedEdits: String? = null,
    /** Summary of history reads that failed; null when history refreshed cleanly. */
    val historyError: String? = null,
)
