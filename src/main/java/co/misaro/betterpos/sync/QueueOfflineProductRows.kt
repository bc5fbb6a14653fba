/*
 * Records a product created while offline: a pending-product row keeping the request payload and
 * the draft's temporary ids is written together with the draft product and size. All three writes
 * share one Room transaction, so the queue and the local catalog stay in step.
 */
package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.entities.PendingProductEntity

internal suspend fun SyncManager.queueOfflineProductRows(
    uuid: String,
    companyId: Long,
    built: SyncManager.OfflineProductDraft,
    payloadJson: String
) {
    db.withTransaction {
        db.pendingProductDao().insert(
            PendingProductEntity(
                uuid = uuid,
                companyId = companyId,
                tempProductId = built.product.id,
                tempUnitQuantityId = built.size.id,
                name = built.product.name,
                barcode = built.product.barcode,
                payload = payloadJson,
                product = built.json.toString(),
                createdAtMs = System.currentTimeMillis()
            )
        )
        // The draft is stored under its temporary ids, which the pending row keeps so these rows
        // can be found and removed later.
        db.productDao().upsertAll(listOf(built.product))
        db.productUnitQuantityDao().upsertAll(listOf(built.size))
    }
}
