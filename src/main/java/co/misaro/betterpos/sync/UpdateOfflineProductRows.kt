package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.PendingProductEntity

import org.json.JSONObject

import androidx.room.withTransaction

/**
 * Persist an edit to an **unpushed** product row (and its size/unit row) back into both the
 * queue entry and the local tables, atomically.
 */
internal suspend fun SyncManager.updateOfflineProductRows(
    row: PendingProductEntity,
    built: SyncManager.OfflineProductDraft,
    next: JSONObject,
    retryNow: Boolean,
) {
    // Queue entry, product and unit rows commit together, so none changes without the others.
    db.withTransaction {
        // With retryNow the status becomes pending and nextAttemptAtMs becomes zero; otherwise
        // both keep their stored values.
        db.pendingProductDao().update(
            row.copy(
                payload = next.toString(),
                product = built.json.toString(),
                name = built.product.name,
                barcode = built.product.barcode,
                status = if (retryNow) "pending" else row.status,
                nextAttemptAtMs = if (retryNow) 0L else row.nextAttemptAtMs,
            ),
        )
        db.productDao().upsertAll(listOf(built.product))
        db.productUnitQuantityDao().upsertAll(listOf(built.size))
    }
}
