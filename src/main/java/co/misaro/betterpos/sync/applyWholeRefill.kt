package co.misaro.betterpos.sync

import co.misaro.betterpos.data.remote.SyncChangesResponse

/**
 * If applyResources throws, forgetRefill is never reached and saved progress stays.
 */
internal suspend fun SyncManager.applyWholeRefill(store: SyncManager.RoomRefillStore, response: SyncChangesResponse) {
    applyResources(store.companyId, response)
    // The refill has been applied in full, so its saved progress is no longer needed.
    forgetRefill()
}
