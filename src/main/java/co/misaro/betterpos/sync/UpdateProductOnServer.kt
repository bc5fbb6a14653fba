/*
 * Records the server's answer for a pending product and removes the local catalog rows filed under
 * its temporary product id, all in one Room transaction.
 */
package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.entities.PendingProductEntity

internal suspend fun SyncManager.updateProductOnServer(
    row: PendingProductEntity,
    status: String,
    note: String?,
    productId: Long,
    unitQuantityId: Long?,
    unitId: Long?
) {
    db.withTransaction {
        // The pending row is kept and updated; unitQuantityId and unitId may be null.
        db.pendingProductDao().update(
            row.copy(
                status = status,
                lastError = note,
                serverProductId = productId,
                serverUnitQuantityId = unitQuantityId,
                serverUnitId = unitId
            )
        )
        // Remove the local rows stored under the temporary product id.
        db.productUnitQuantityBarcodeAliasDao().deleteByProductIds(listOf(row.tempProductId))
        // Aliases and sizes are deleted first, then the product row itself.
        db.productUnitQuantityDao().deleteByProductIds(listOf(row.tempProductId))
        db.productDao().deleteByIds(listOf(row.tempProductId))
    }
}
