package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.remote.SyncChangesResponse

/**
 * Processes a non-paged catalog response and stores its server version,
 * dropping any partial download cursor and refresh marker.
 */
internal suspend fun applyCatalogWhole(
    m: SyncManager,
    store: SyncManager.RoomCatalogStore,
    response: SyncChangesResponse,
) {
    // Resources are applied before the version is stored, so a failure here keeps the old version.
    m.applyResources(store.companyId, response)
    m.db.syncHistoryDao().upsert(
        SyncHistoryEntity("catalog", response.serverVersion, System.currentTimeMillis()),
    )
    m.db.syncHistoryDao().delete("catalog_download")
    m.db.syncHistoryDao().delete("catalog_refresh_pending")
    // Only a full store clears the refill guard.
    if (store.full) m.forgetRefill()
}
