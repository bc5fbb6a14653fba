package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity

/**
 * Applies a witnesses-only page. Local orders absent from the given ids are
 * deleted in batches, lines before their orders.
 */
internal suspend fun applyHistoryIds(
    ids: List<Long>,
    m: SyncManager,
    store: SyncManager.RoomHistoryStore,
    state: HistoryState,
) {
    val witnessed = ids.toHashSet()
    val localIds = m.db.historyDao()
        .orderIds(store.companyId, store.boundStore)
    // With empty ids, every local order of this company and store is missing.
    val missing = localIds.filterNot { it in witnessed }
    // Batches of 500: 1,200 missing ids give three batches.
    missing.chunked(SyncManager.SQL_CHUNK).forEach { batch ->
        m.db.historyDao().deleteLinesOf(batch)
        m.db.historyDao().deleteOrders(batch)
    }
    state.windowFrom?.let { store.prune(it) }
    val json = m.historyStateAdapter.toJson(state)
    m.db.syncHistoryDao().upsert(
        SyncHistoryEntity("history", json, System.currentTimeMillis()),
    )
}
