/*
 * Syncs suppliers through SyncManager; initial runs pass a null bookmark instead of the stored
 * "suppliers" one.
 */
package co.misaro.betterpos.sync

internal suspend fun syncPeopleSuppliers(manager: SyncManager, companyId: Long, initial: Boolean) {
    manager.syncSuppliers(companyId, if (initial) null else manager.bookmarkOf("suppliers"))
}
