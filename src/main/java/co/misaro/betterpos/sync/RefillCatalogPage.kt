package co.misaro.betterpos.sync

import co.misaro.betterpos.data.remote.SyncChangesResponse

/** Downloads one catalogue page during a refill. */
internal suspend fun SyncManager.refillCatalogPage(bookmark: String?, afterId: Long, pageSize: Int): SyncChangesResponse =
    api.getSyncChangesPage(since = bookmark, afterId = afterId, max = pageSize)
