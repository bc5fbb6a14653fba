package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.ServerConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class SyncManager(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val _state: MutableStateFlow<SyncState>
) {
    private companion object {
        /**
         * Held in the companion object, so the retry state is shared by every SyncManager
         * instance.
         */
        val catalogRetry = CatalogRetryPolicy()
    }

    suspend fun isCatalogReady(): Boolean =
        db.syncHistoryDao().find("catalog") != null

    /**
     * A leftover "catalog_download" history row marks a download that did not finish.
     */
    suspend fun isCatalogDownloadInterrupted(): Boolean =
        db.syncHistoryDao().find("catalog_download") != null

    suspend fun localProductCount(): Int {
        // With no stored company id the count is 0 rather than an error.
        val companyId = serverConfigStore.getCompanyId() ?: return 0
        return db.productDao().count(companyId)
    }

    suspend fun performDeltaSync(
        automatic: Boolean = true,
        quick: Boolean = false,
        syncNow: Boolean = false
    ) = withSyncLock {
        try {
            _state.value = _state.value.copy(isSyncing = true, error = null)
            // Any pending sale or close is uploaded before new server data
            // is pulled.
            val uploadAuthExpired = uploadPendingFirst()
            // An automatic run that the catalog retry policy does not allow
            // skips the pull; only the upload result is reported.
            val postponeAutomaticPull = automatic && !catalogRetry.mayRunAutomatically()
            if (postponeAutomaticPull) {
                onPullPostponed(uploadAuthExpired)
                return@withSyncLock
            }
            try {
                val companyId = requireCompanyId()
                syncCatalog(companyId)
                syncSettings()
                syncPeople(companyId, initial = false, automatic = automatic)
                if (!quick) syncHistory(companyId, syncNow)
                // Drain any pages an interrupted download left behind;
                // runs only after every entity above has synced.
                refillCatalogOnce(companyId)
                // Everything synced — reset the catalog retry policy.
                catalogRetry.onSuccess()
                onSyncSucceeded(uploadAuthExpired)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the retry policy does not count it and it is not
                // reported as a sync failure.
                throw error
            } catch (error: Exception) {
                catalogRetry.onFailure()
                onSyncFailed(error, uploadAuthExpired)
            }
        } finally {
            // Also runs after the postponed early return and on cancellation, so syncing is ended
            // on every exit path.
            endSyncing()
        }
    }

}
