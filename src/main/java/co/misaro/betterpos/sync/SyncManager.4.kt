package co.misaro.betterpos.sync

import co.misaro.betterpos.data.prefs.ServerConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncManager(
    private val serverConfigStore: ServerConfigStore
) {
    class TenantSwitchBlockedException(message: String) : Exception(message)

    /**
     * Stores the new tenant, clearing local state first when the device moves to another tenant.
     * If that clear cannot run, it throws and leaves the switch-pending flag set.
     */
    suspend fun ensureTenantConsistency(companyId: Long?, storeId: Long?) {
        queueGuard.withLock {
            val currentCompanyId = serverConfigStore.getCompanyId()
            val currentStoreId = serverConfigStore.getStoreId()

            // When a company is stored, a null incoming companyId counts as a change. A null store
            // id on either side never counts as a store change.
            val companyChanged = currentCompanyId != null && currentCompanyId != companyId
            val storeChanged = currentCompanyId != null && currentCompanyId == companyId &&
                currentStoreId != null && storeId != null && currentStoreId != storeId
            val catalogElsewhere = currentCompanyId == null && keptCatalogBelongsElsewhere(companyId, storeId)

            if (companyChanged || storeChanged || catalogElsewhere) {
                // Unsynced work is never wiped: local state is cleared only when nothing is pending,
                // otherwise the pending count blocks the switch.
                val remaining = clearIfNoActionableSalesGuarded { serverConfigStore.setTenant(null, null) }
                if (remaining == null || remaining > 0) {
                    // == null: a synchronization already holds the lock; the switch has to be retried.
                    serverConfigStore.setTenantSwitchPending(true)
                    throw TenantSwitchBlockedException(
                        if (remaining == null) "A synchronization is already in progress on this device — try switching accounts again in a moment."
                        else "This device has $remaining unsynced sale(s) from the previous company/store. Connect to the internet and let them finish uploading before switching accounts."
                    )
                }
            }
            serverConfigStore.setTenantSwitchPending(false)
            serverConfigStore.setTenant(companyId, storeId)
        }
    }

    /**
     * Returns 0 when state was cleared. A positive count, or null while the sync lock is busy,
     * means nothing was touched.
     */
    suspend fun clearLocalTenantStateIfNoActionableSales(
        keepCatalog: Boolean = false,
        extraCleanup: suspend () -> Unit
    ): Int? {
        return queueGuard.withLock { clearIfNoActionableSalesGuarded(keepCatalog, extraCleanup) }
    }

    private suspend fun clearIfNoActionableSalesGuarded(
        currentStoreKeptCatalog: Boolean = false,
        clearLocalState: suspend () -> Unit
    ): Int? {
        return withSyncLock {
            val remaining = pendingWork()
            if (remaining == 0) {
                // Capture which tenant's catalog (if any) is being kept before the cleanup runs.
                val ownerTag = if (currentStoreKeptCatalog) catalogOwnerTag() else null
                clearLocalState()
                // With no kept catalog or no stored company, the copy is tagged UNOWNED.
                withContext(Dispatchers.IO) { swapStoreLocalCopy(ownerTag ?: KeptCatalog.UNOWNED) }
            }
            remaining
        }
    }

    private suspend fun catalogOwnerTag(): String? {
        val companyId = serverConfigStore.getCompanyId() ?: return null
        return KeptCatalog.ownerTag(companyId, serverConfigStore.getStoreId())
    }

    companion object {
        /**
         * Kept in the companion object so every SyncManager instance shares one guard.
         */
        private val queueGuard = Mutex()
    }
}
