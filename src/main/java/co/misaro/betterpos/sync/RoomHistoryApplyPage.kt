/*
 * Applies one downloaded history page to the local tables, then records progress. Deleted order
 * ids are removed first, then the page's documents are upserted as order rows with their lines
 * replaced. A pending next download is saved under progressRow and ends the call; otherwise the
 * final state replaces "history", the progress row is dropped, and the store is pruned.
 */
package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.SyncHistoryEntity

internal suspend fun SyncManager.roomHistoryApplyPage(
    store: SyncManager.RoomHistoryStore,
    deleted: List<Long>,
    page: HistoryPage,
    next: HistoryDownload?,
    progressRow: String,
    done: HistoryState?,
) {
    // Deleted orders go first, lines before their orders.
    val dao = db.historyDao()
    // distinct() drops repeated ids, and chunking bounds each statement, e.g. with SQL_CHUNK of
    // 500, 1,200 ids run as 500, 500 and 200.
    deleted.distinct().chunked(SyncManager.SQL_CHUNK).forEach { chunk ->
        dao.deleteLinesOf(chunk)
        dao.deleteOrders(chunk)
    }
    if (page.documents.isNotEmpty()) {
        val version = page.serverVersion.orEmpty()
        val documents = store.keepingDetails(page.documents)
        dao.upsertOrders(documents.map {
            HistoryRows.order(it, store.companyId, store.boundStore, version)
        })
        // Replace the lines of every upserted order.
        documents.map { it.id }.chunked(SyncManager.SQL_CHUNK)
            .forEach { chunk -> dao.deleteLinesOf(chunk) }
        val lines = documents.flatMap { HistoryRows.lines(it, store.companyId) }
        if (lines.isNotEmpty()) dao.insertLines(lines)
    }
    if (next != null) {
        db.syncHistoryDao().upsert(SyncHistoryEntity(progressRow,
            historyDownloadAdapter.toJson(next), System.currentTimeMillis()))
        return
    }
    // With neither next nor done, the page's rows are applied but no progress or state is written.
    val state = done ?: return
    db.syncHistoryDao().upsert(SyncHistoryEntity("history",
        historyStateAdapter.toJson(state), System.currentTimeMillis()))
    db.syncHistoryDao().delete(progressRow)
    // Prune last, and only to the run's own window.
    state.windowFrom?.let { store.prune(it) }
}
