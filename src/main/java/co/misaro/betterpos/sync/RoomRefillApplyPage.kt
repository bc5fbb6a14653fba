/*
 * Applies one catalog refill page's resources, then either stores the next download under
 * "catalog_refill_download" or, on the last page, ends the refill through forgetRefill.
 */
package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.remote.SyncChangesResponse

internal suspend fun SyncManager.roomRefillApplyPage(
    store: SyncManager.RoomRefillStore,
    response: SyncChangesResponse,
    next: CatalogDownload?,
) {
    applyResources(store.companyId, response)
    // The cursor row is written only after this page's resources have been applied.
    if (next != null) {
        db.syncHistoryDao().upsert(SyncHistoryEntity("catalog_refill_download",
            catalogDownloadAdapter.toJson(next), System.currentTimeMillis()))
    } else {
        // Last page: the refill is finished.
        forgetRefill()
    }
}
