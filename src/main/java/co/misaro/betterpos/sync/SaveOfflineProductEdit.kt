/*
 * Saves an offline product edit by queueing the edit row and handing its changes to
 * applyEditToRows.
 */
package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

internal suspend fun SyncManager.saveOfflineProductEdit(
    edit: PendingProductEditEntity,
    companyId: Long,
    productId: Long,
    size: ProductUnitQuantityEntity,
    changes: OfflineProducts.EditChanges
) {
    // If applyEditToRows throws, the transaction also rolls back the queued edit.
    db.withTransaction {
        db.pendingProductEditDao().insert(edit)
        applyEditToRows(companyId, productId, size.id, changes)
    }
}
