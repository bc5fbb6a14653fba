package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

class SyncManager(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
) {
    private val _state = MutableStateFlow(SyncState())

    /** Deletes all rows except the kept catalog tables and records [owner] as the catalog owner. */
    internal suspend fun clearAllButCatalog(owner: String) {
        // Everything runs in one transaction, so a failure rolls back all deletes and neither
        // owner marker is left half-written.
        db.withTransaction {
            val database = db.openHelper.writableDatabase
            // Table names come from sqlite_master at runtime, so every table, including ones added
            // later, passes through the KeptCatalog filter.
            val tables = buildList {
                database.query(
                    "SELECT name FROM sqlite_master WHERE type = 'table'",
                ).use { cursor ->
                    while (cursor.moveToNext()) add(cursor.getString(0))
                }
            }
            for (table in KeptCatalog.tablesToClear(tables)) {
                // Backticks quote the table name in case it collides with an SQL keyword.
                database.execSQL("DELETE FROM `$table`")
            }
            // History rows for the kept catalog resources survive; every other resource loses its
            // sync record.
            database.execSQL(
                "DELETE FROM sync_history WHERE resource NOT IN (" +
                    KeptCatalog.SYNC_ROWS.joinToString { "'$it'" } +
                    ")",
            )
            // Upsert, so clearing again overwrites the marker rather than failing on a duplicate
            // key.
            db.syncHistoryDao().upsert(
                SyncHistoryEntity(
                    "catalog_owner",
                    owner,
                    System.currentTimeMillis(),
                ),
            )
            db.syncHistoryDao().upsert(
                SyncHistoryEntity(
                    "catalog_refresh_pending",
                    owner,
                    System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Returns false only when there is no owner marker and no leftover catalog or history.
     */
    private suspend fun keptCatalogBelongsElsewhere(companyId: Long?, storeId: Long?): Boolean {
        val owner = db.syncHistoryDao().find("catalog_owner")?.lastSyncAt
        if (owner != null) return KeptCatalog.belongsElsewhere(owner, companyId, storeId)

        // Without an owner marker, any leftover catalog or history means the
        // owner is unknown, so treat it as foreign.
        if (isCatalogReady() ||
            isCatalogDownloadInterrupted() ||
            db.syncHistoryDao().find("history") != null ||
            db.syncHistoryDao().find("history_download") != null
        ) {
            return true
        }

        return false
    }

    private suspend fun onSyncSucceeded(authExpired: Boolean = false) {
        val now = System.currentTimeMillis()
        serverConfigStore.setLastSyncAt(now)
        _state.value = _state.value.copy(
            isRunning = false,
            lastSyncAt = now,
            pendingWork = pendingWork(),
            error = null,
            authExpired = authExpired,
            refusedEditsNotice = refusedEditsNotice(),
        )
    }

    private suspend fun onSyncFailed(e: Exception, uploadAuthExpired: Boolean = false) {
        val httpException = e as? HttpException
        val isPull = httpException != null
        val pullAuthExpired = httpException != null &&
            (httpException.code() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                httpException.code() == HttpURLConnection.HTTP_FORBIDDEN)
        val isAuth = when {
            isPull -> pullAuthExpired
            // A non-HTTP error carries no status code, so keep the previous verdict.
            else -> _state.value.authExpired
        }
        // An upload 401/403 still marks auth expired even when the pull failed for another reason.
        val combinedAuth = pullAuthExpired || uploadAuthExpired
        _state.value = _state.value.copy(
            isRunning = false,
            pendingWork = pendingWork(),
            error = e.message ?: e.toString(),
            authExpired = combinedAuth || isAuth,
            refusedEditsNotice = refusedEditsNotice(),
        )
    }

}
