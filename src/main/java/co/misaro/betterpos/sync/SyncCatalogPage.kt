package co.misaro.betterpos.sync

import co.misaro.betterpos.data.remote.SyncChangesResponse

/** Downloads one catalogue page. */
internal suspend fun SyncManager.syncCatalogPage(bookmark: String?, afterId: Long, pageSize: Int): SyncChangesResponse =
    api.getSyncChangesPage(since = bookmark, afterId = afterId, max = pageSize)
