package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.CreateOrderRequest
import co.misaro.betterpos.data.remote.OfflineSalePayload
import co.misaro.betterpos.data.remote.OrderProductRequest
import co.misaro.betterpos.data.remote.SyncChangesResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SyncManager(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val moshi: Moshi,
) {
    companion object {
        /**
         * Held in the companion object, so every SyncManager instance in the process shares one
         * lock and offline sales are queued one at a time.
         */
        private val queueGuard = Mutex()
    }

    /** Thrown when a sale is recorded while a tenant switch is still pending. */
    class TenantSwitchBlockedException(message: String) : Exception(message)

    private val catalogDownloadAdapter: JsonAdapter<CatalogDownload> = moshi.adapter(CatalogDownload::class.java)

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    private class OfflineProductDraft(
        val json: JSONObject,
        val product: ProductEntity,
        val size: ProductUnitQuantityEntity,
    )

    /**
     * Every check runs before anything is written, so a rejected sale leaves no rows behind.
     * Returns the payload's uuid.
     */
    suspend fun recordOfflineSale(payloadJson: String): String = queueGuard.withLock {
        // Refuse while a previous account's sales upload is still pending.
        if (serverConfigStore.isTenantSwitchPending()) {
            throw TenantSwitchBlockedException(
                "This device is finishing a previous account's sales upload before it can be used " +
                    "for a new account. Connect to the internet to let it finish.",
            )
        }
        val companyId = requireCompanyId()
        val payload = moshi.adapter(OfflineSalePayload::class.java).fromJson(payloadJson)
            ?: throw IllegalArgumentException("Malformed offline sale payload")

        // When registers are enabled, a sale must carry the open register.
        val enabled = db.storeSettingDao().get("ns_pos_registers_enabled")?.value
        /**
         * Only the exact string "true" turns this on. A missing setting or any other value lets a
         * sale through without a register.
         */
        if (enabled == "true" && payload.registerId == null) {
            throw RegisterRequiredException(
                "A cash register must be open before a sale can be recorded offline.",
            )
        }
        if (payload.products.isEmpty()) {
            throw IllegalArgumentException("This sale has no products, so it was not saved offline.")
        }
        /**
         * Rejecting a missing selling unit here is what lets the mapping below use
         * unitQuantityId!! without failing.
         */
        payload.products.firstOrNull { it.unitQuantityId == null }?.let {
            throw IllegalArgumentException(
                "Product ${it.productId} has no selling unit — cannot queue offline.",
            )
        }

        // Build the createOrder request from the payload; the order body JSON
        // is derived separately from the bridge payload.
        val apiBody = CreateOrderRequest(
            customerId = payload.customerId,
            type = payload.type,
            discountType = payload.discountType,
            discountPercentage = payload.discountPercentage,
            subTotal = payload.subtotal,
            shipping = payload.shipping,
            registerId = payload.registerId,
            uuid = payload.uuid,
            products = payload.products.map {
                OrderProductRequest(
                    productId = it.productId,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    unitQuantityId = it.unitQuantityId!!,
                    discountType = it.discountType,
                    discount = it.discount,
                    discountPercentage = it.discountPercentage,
                )
            },
            payments = payload.payments,
        )
        val apiBodyJson = OfflineOrderBody.fromBridgePayload(payloadJson)

        /**
         * Everything the sale writes is committed together, or none of it is if any step throws.
         */
        db.withTransaction {
            offlineSaleTransaction(
                this@SyncManager,
                payload,
                companyId,
                apiBody,
                apiBodyJson,
            )
        }

        /**
         * This runs after the commit and still under the lock, so the pending count includes this
         * sale.
         */
        _state.value = _state.value.copy(pendingCount = pendingWork())
        payload.uuid
    }

    class RegisterRequiredException(message: String) : Exception(message)

    // ---- catalog: own resumable cursor, whole-store apply ----

    private inner class RoomCatalogStore(
        private val companyId: Long,
        private val full: Boolean = false,
    ) : CatalogDownloader.Store {
        /**
         * Catalog progress is kept as JSON in the lastSyncAt field of the "catalog_download"
         * history row. If that JSON does not parse, this returns null.
         */
        override suspend fun loadProgress(): CatalogDownload? =
            db.syncHistoryDao().find("catalog_download")
                ?.lastSyncAt
                ?.let { runCatching { catalogDownloadAdapter.fromJson(it) }.getOrNull() }
        override suspend fun clearProgress() = db.syncHistoryDao().delete("catalog_download")
        /**
         * The page, the next progress and the cursor are applied in one transaction, so a failure
         * part way through rolls back the whole page.
         */
        override suspend fun applyPage(
            response: SyncChangesResponse,
            next: CatalogDownload?,
            cursor: String?,
        ) = db.withTransaction {
            applyPageTransaction(
                this@SyncManager,
                this@RoomCatalogStore,
                response,
                next,
                cursor,
            )
        }
        override suspend fun applyWhole(response: SyncChangesResponse) = db.withTransaction {
            applyWholeTransaction(this@SyncManager, this@RoomCatalogStore, response)
        }
    }

    private data class LiveStockReading(val quantity: Double, val at: Double, val appliedAtMs: Long)

    private inner class RoomHistoryStore(
        private val companyId: Long,
        private val accessEpoch: Long,
        private val boundStore: Long?,
    ) : HistoryDownloader.Store
}
