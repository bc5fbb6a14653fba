package co.misaro.betterpos.sync

/**
 * Writes freshly read quantities onto the stored unit rows, looking the units up in chunks
 * of 500 ids. Units that are not on the device are skipped.
 */
internal suspend fun SyncManager.applyLiveStockRows(
    fresh: LinkedHashMap<Long, SyncManager.LiveStockReading>,
    companyId: Long,
): Int {
    var written = 0
    fresh.keys.toList().chunked(SyncManager.SQL_CHUNK).forEach { chunk ->
        val entities = db.productUnitQuantityDao().findByIds(chunk, companyId)
        // No stored units in this chunk, so nothing is written, no edits are reapplied and the
        // count stays unchanged.
        if (entities.isEmpty()) return@forEach
        db.productUnitQuantityDao().upsertAll(
            entities.map { it.copy(quantity = fresh.getValue(it.id).quantity) },
        )
        // Queued local edits are applied again on top of the values just written.
        reapplyPendingEdits(companyId, entities.map { it.productId })
        // Counts only the rows found and written, which can be fewer than the chunk size.
        written += entities.size
    }
    return written
}
