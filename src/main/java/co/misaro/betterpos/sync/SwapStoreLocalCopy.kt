package co.misaro.betterpos.sync

/** With an [owner], clears everything but the catalog; without one, clears all Room tables. */
internal suspend fun SyncManager.swapStoreLocalCopy(owner: String?) {
    // A null owner wipes the catalog as well, not only the other tables.
    if (owner != null) clearAllButCatalog(owner) else db.clearAllTables()
}
