/*
 * Persists a sale made offline: a sale header marked pending, one item row per payload product,
 * and the queued order request. All are written in a single Room transaction.
 */
package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.entities.SaleEntity
import co.misaro.betterpos.data.local.entities.SaleItemEntity
import co.misaro.betterpos.data.remote.CreateOrderRequest
import co.misaro.betterpos.data.remote.OfflineSalePayload

internal suspend fun SyncManager.storeOfflineSale(
    payload: OfflineSalePayload,
    companyId: Long,
    request: CreateOrderRequest,
    rawOrder: String?
) {
    db.withTransaction {
        // serverId stays null and createdAt takes the device's current time.
        db.saleDao().upsert(
            SaleEntity(
                uuid = payload.uuid,
                companyId = companyId,
                serverId = null,
                customerId = payload.customerId,
                total = payload.total,
                paymentStatus = payload.paymentStatus,
                createdAt = isoNow(),
                syncStatus = "pending",
                registerId = payload.registerId
            )
        )
        // Each item gets saleUuid from the payload so it joins to the header; totalPrice is copied
        // as given, not recomputed from quantity and unitPrice.
        db.saleItemDao().insertAll(
            payload.products.map { product ->
                SaleItemEntity(
                    companyId = companyId,
                    saleUuid = payload.uuid,
                    productId = product.productId,
                    quantity = product.quantity,
                    unitPrice = product.unitPrice,
                    total = product.totalPrice
                )
            }
        )
        // Queued in the same transaction, so the sale is never stored without its order request,
        // or the other way round.
        enqueueSaleRow(companyId, request, rawOrder)
    }
}
