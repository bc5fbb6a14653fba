package co.misaro.betterpos.data.local.entities

/**
 * Sync time is held twice, as text and as a Long.
 */
data class SyncHistoryEntity(
    val resource: String,
    val lastSyncAt: String,
    val lastSyncEpoch: Long
)
