package co.misaro.betterpos.sync

/**
 * Pulls customers. [initial] starts the pass from the beginning instead of from the
 * stored bookmark.
 */
internal suspend fun SyncManager.syncCustomersPass(companyId: Long, initial: Boolean) {
    // On an initial pass the stored bookmark is never read.
    val bookmark = if (initial) null else bookmarkOf("customers")
    syncCustomers(companyId, bookmark)
}
