/*
 * Forwards a company's user sync to SyncManager, passing no bookmark or initial flag.
 */
package co.misaro.betterpos.sync

internal suspend fun syncPeopleUsers(manager: SyncManager, companyId: Long) {
    manager.syncUsers(companyId)
}
