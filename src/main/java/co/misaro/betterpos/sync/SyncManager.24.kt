package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.remote.SyncChangesResponse
import com.squareup.moshi.JsonAdapter

class SyncManager(
    private val db: AppDatabase,
    private val catalogDownloadAdapter: JsonAdapter<CatalogDownload>,
) {

    companion object {
        /**
         * A single fixed row key, so only one refill progress entry is ever stored.
         */
        private const val REFILL_HISTORY_KEY = "catalog_refill_download"
    }

    // Keeps catalog refill progress as JSON in the sync history table.
    private inner class RoomRefillStore(private val companyId: Long) : CatalogDownloader.Store {
        override suspend fun loadProgress(): CatalogDownload? {
            val entity = db.syncHistoryDao().find(REFILL_HISTORY_KEY) ?: return null
            // The progress JSON lives in the lastSyncAt column; unreadable or malformed JSON is
            // treated as no saved progress, same as a missing row.
            return runCatching { catalogDownloadAdapter.fromJson(entity.lastSyncAt) }.getOrNull()
        }

        override suspend fun clearProgress() {
            db.syncHistoryDao().delete(REFILL_HISTORY_KEY)
        }

        override suspend fun applyPage(
            response: SyncChangesResponse,
            next: CatalogDownload,
            cursor: String,
        ) {
            // One Room transaction so everything applyPageInTransaction writes for this page,
            // given the next progress, commits or rolls back together.
            db.withTransaction {
                applyPageInTransaction(
                    syncManager = this@SyncManager,
                    store = this@RoomRefillStore,
                    response = response,
                    next = next,
                )
            }
        }

        override suspend fun applyWhole(response: SyncChangesResponse) {
            // The whole response is applied in one transaction, so a failure leaves no partial
            // result.
            db.withTransaction {
                applyWholeInTransaction(
                    syncManager = this@SyncManager,
                    store = this@RoomRefillStore,
                    response = response,
                )
            }
        }
    }

    class TenantSwitchBlockedException(message: String) : Exception(message)

    private class WaitingForProductException(message: String) : Exception(message)
}
