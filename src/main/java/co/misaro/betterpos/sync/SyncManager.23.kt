package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncManager(
    private val db: AppDatabase,
    moshi: Moshi,
) {

    private val historyStateAdapter: JsonAdapter<HistoryState> = moshi.adapter(HistoryState::class.java)
    private val historyDownloadAdapter: JsonAdapter<HistoryDownload> = moshi.adapter(HistoryDownload::class.java)
    private val historyAccessAdapter: JsonAdapter<HistoryAccess> = moshi.adapter(HistoryAccess::class.java)

    // Room-backed store for the paged history download. Every page lands with its run cursor in
    // one transaction.
    inner class RoomHistoryStore(
        private val companyId: Long,
        storeId: Long?,
        private val accessEpoch: Long,
    ) : HistoryDownloader.Store {
        // A null, zero or negative store id leaves the store unbound, so prune never removes other
        // stores' rows.
        private val boundStore = storeId?.takeIf { it > 0 }

        // A stored state that fails to parse reads as null, the same as having no row.
        override suspend fun loadState(): HistoryState? =
            db.syncHistoryDao().find(SYNC_HISTORY_ID)?.let { runCatching { historyStateAdapter.fromJson(it.lastSyncAt) }.getOrNull() }

        override suspend fun loadProgress(): HistoryDownload? =
            loadRun(SYNC_HISTORY_DOWNLOAD_ID)

        override suspend fun clearProgress() { db.syncHistoryDao().delete(SYNC_HISTORY_DOWNLOAD_ID) }

        override suspend fun loadRefill(): HistoryDownload? =
            loadRun(SYNC_HISTORY_REFILL_ID)

        override suspend fun clearRefill() { db.syncHistoryDao().delete(SYNC_HISTORY_REFILL_ID) }

        private suspend fun loadRun(row: String): HistoryDownload? =
            db.syncHistoryDao().find(row)
                ?.let { runCatching { historyDownloadAdapter.fromJson(it.lastSyncAt) }.getOrNull() }

        override suspend fun applyPage(
            page: HistoryPage, deleted: List<Long>, next: HistoryDownload, done: HistoryState?,
            refill: Boolean,
        ) {
            // A refill run and a normal download keep separate cursors, so one never resumes the
            // other.
            val progressId = if (refill) SYNC_HISTORY_REFILL_ID else SYNC_HISTORY_DOWNLOAD_ID
            db.withTransaction {
                if (deleted.isNotEmpty()) {
                    db.historyDao().pruneLines(companyId, deleted)
                    db.historyDao().pruneOrders(companyId, deleted)
                }
                // Missing details are restored before the feed upsert, so a page without details
                // never blanks text already stored.
                val keptFeed = keepingDetails(page.orders)
                if (keptFeed.isNotEmpty()) db.historyDao().upsertFeed(keptFeed)
                // Each order maps to its first non-deleted line; an order whose lines are all
                // deleted gets no history row.
                val entities = page.orders.mapNotNull { order ->
                    val line = order.lines.firstOrNull { !it.deleted } ?: return@mapNotNull null
                    HistoryEntity(
                        companyId = companyId, orderId = order.id, ts = order.ts,
                        amount = order.amount, lineId = line.lineId, isRespawn = line.isRespawn,
                        details = line.details, range = line.range, cancelled = line.cancelled,
                    )
                }
                db.historyDao().upsertAll(entities)
                // The cursor rides the page's own commit: losing a page never advances the run.
                db.syncHistoryDao().upsert(SyncHistoryEntity(progressId,
                    historyDownloadAdapter.toJson(next), System.currentTimeMillis()))
                // The completed state, pruning, and fill and catch-up markers commit with the last
                // page, so no partial finish is ever visible.
                done?.let {
                    prune(it.from)
                    db.syncHistoryDao().upsert(SyncHistoryEntity(
                        SYNC_HISTORY_ID, historyStateAdapter.toJson(it), System.currentTimeMillis()))
                    // Re-anchor the fill marker at the completed state and drop the catch-up marker.
                    db.syncHistoryDao().upsert(SyncHistoryEntity(SYNC_HISTORY_FILL_ID,
                        historyDownloadAdapter.toJson(
                            HistoryDownload(next = null, up = it.seq, from = it.from, to = it.to, day = it.day)
                        ), System.currentTimeMillis()))
                    db.syncHistoryDao().delete(SYNC_HISTORY_CATCHUP_ID)
                }
            }
        }

        // Documents that arrive without details keep the details text already stored for them.
        private suspend fun keepingDetails(documents: List<HistoryDocument>): List<HistoryDocument> {
            val known = documents.filter { !it.hasDetails }.map { it.id }
            if (known.isEmpty()) return documents
            // Ids are de-duplicated and queried at most 500 at a time, so 1,200 ids take three
            // queries of 500, 500 and 200.
            val stored = known.distinct().chunked(500).flatMap {
                db.historyDao().documentsOf(companyId, it)
            }.mapNotNull { row -> row.text?.let { row.id to it } }.toMap()
            return documents.map { document ->
                if (document.hasDetails) document
                else stored[document.id]?.let { HistoryFeed.keepDetails(document, it) } ?: document
            }
        }

        // Persists only while the access epoch is still the one this store was created with.
        override suspend fun saveAccess(access: HistoryAccess) {
            // The epoch check runs under the same lock that guards the epoch, so a store created
            // under an older epoch never writes the access row.
            historyAccessGuard.withLock {
                if (historyAccessEpoch == accessEpoch) {
                    db.syncHistoryDao().upsert(SyncHistoryEntity(
                        SYNC_HISTORY_ACCESS_ID, historyAccessAdapter.toJson(access), System.currentTimeMillis()))
                }
            }
        }

        // Pruning runs before the upsert, so the listed orders end up as bare feed rows holding
        // only their id.
        override suspend fun applyIds(ids: List<Long>, state: HistoryState) {
            db.withTransaction {
                db.historyDao().pruneOrders(companyId, ids)
                db.historyDao().upsertFeed(ids.map { HistoryOrder(id = it) })
                prune(state.from)
                db.syncHistoryDao().upsert(SyncHistoryEntity(SYNC_HISTORY_ID,
                    historyStateAdapter.toJson(state), System.currentTimeMillis()))
                // Every run marker is cleared with the new state, so the next sync starts from
                // this state rather than resuming an older run.
                db.syncHistoryDao().delete(SYNC_HISTORY_LATEST_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_DOWNLOAD_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_REFILL_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_CATCHUP_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_FILL_ID)
            }
        }

        // Drops every history cursor together with the company's stored history.
        override suspend fun dropCursor() {
            db.withTransaction {
                // The access row is kept; only cursors and history rows are dropped.
                db.syncHistoryDao().delete(SYNC_HISTORY_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_LATEST_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_DOWNLOAD_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_REFILL_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_CATCHUP_ID)
                db.syncHistoryDao().delete(SYNC_HISTORY_FILL_ID)
                db.historyDao().deleteAllLines(companyId)
                db.historyDao().deleteAllOrders(companyId)
            }
        }

        private suspend fun prune(from: String) {
            db.historyDao().pruneLinesBefore(companyId, from)
            db.historyDao().pruneOrdersBefore(companyId, from)
            // When bound to a store, rows of every other store are removed as well.
            boundStore?.let {
                db.historyDao().deleteLinesOfOtherStores(companyId, it)
                db.historyDao().deleteOtherStores(companyId, it)
            }
        }
    }

    companion object {
        const val SYNC_HISTORY_ID = "history"
        const val SYNC_HISTORY_ACCESS_ID = "history_access"
        const val SYNC_HISTORY_DOWNLOAD_ID = "history_download"
        const val SYNC_HISTORY_REFILL_ID = "history_refill"
        const val SYNC_HISTORY_LATEST_ID = "history_latest"
        const val SYNC_HISTORY_CATCHUP_ID = "history_catchup"
        const val SYNC_HISTORY_FILL_ID = "history_fill"

        /**
         * These live in the companion, so every SyncManager in the process shares one lock and one
         * epoch.
         */
        private val historyAccessGuard = Mutex()
        @Volatile private var historyAccessEpoch = 0L
    }
}
