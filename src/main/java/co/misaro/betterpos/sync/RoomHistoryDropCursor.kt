package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity

/** Forget the history cursor. */
internal suspend fun SyncManager.roomHistoryDropCursor(
    store: SyncManager.RoomHistoryStore,
) {
    db.syncHistoryDao().delete("history_download")
    // Returns early when no saved state exists; the download row is deleted either way.
    val state = store.loadState() ?: return
    db.syncHistoryDao().upsert(SyncHistoryEntity("history",
        historyStateAdapter.toJson(state.copy(cursor = null)),
        System.currentTimeMillis()))
}
