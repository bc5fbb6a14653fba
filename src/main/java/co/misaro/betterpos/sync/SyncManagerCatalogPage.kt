package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.remote.SyncChangesResponse

/**
 * Processes a delta page. While more pages follow, the download cursor is
 * stored under `catalog_download`; after the last page the catalog version
 * is stored instead.
 */
internal suspend fun applyCatalogPage(
    m: SyncManager,
    store: SyncManager.RoomCatalogStore,
    response: SyncChangesResponse,
    nextCursor: CatalogDownload?,
    endVersion: String?,
) {
    m.applyResources(store.companyId, response)
    // A non-null cursor means more pages follow, so the catalog version stays unchanged until the
    // last page.
    if (nextCursor != null) {
        // The cursor is stored only after the page's resources are applied, so a failure mid-page
        // keeps the earlier cursor.
        val json = m.catalogDownloadAdapter.toJson(nextCursor)
        m.db.syncHistoryDao().upsert(SyncHistoryEntity("catalog_download", json, System.currentTimeMillis()))
    } else {
        // The version is stored first, then the partial cursor and the refresh marker are dropped; the refill guard is cleared last for a full store.
        m.db.syncHistoryDao().upsert(SyncHistoryEntity("catalog", endVersion ?: response.serverVersion, System.currentTimeMillis()))
        m.db.syncHistoryDao().delete("catalog_download")
        m.db.syncHistoryDao().delete("catalog_refresh_pending")
        if (store.full) m.forgetRefill()
    }
}
