package co.misaro.betterpos.sync

import android.util.Log
import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.PendingProductEntity
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity
import co.misaro.betterpos.data.remote.ApiService
import co.misaro.betterpos.data.remote.CreateOrderRequest
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file is an excerpt of the SyncManager class. It covers linking offline products to
// existing server products, failing and recording offline product uploads, and queueing sales.
// Members used here but declared in other parts of the class:
//   private suspend fun <T> withSyncLock(block: suspend () -> T): T
//   private suspend fun requireCompanyId(): Long
//   private fun backoffMillis(retryCountBeforeThisFailure: Int): Long
class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
    private val moshi: Moshi
) {
    companion object {
        private const val TAG = "SyncManager"
    }

    // --- Offline product upload (shop catalog) ----------------------------

    /**
     * Point this row at product rows that already exist on the server,
     * instead of creating anything. Which product to point at is decided
     * by the barcode search.
     *
     * @return true when the row is resolved and never needs an upload.
     */
    private suspend fun linkToExisting(row: PendingProductEntity): Boolean {
        val barcode = row.barcode ?: return false

        val response = api.productByBarcodeRaw(barcode)
        val search = runCatching {
            // A missing or non-JSON body makes the JSONObject constructor throw; runCatching turns
            // that into false, so the row stays queued for upload instead of being linked.
            JSONObject(response.body()?.string() ?: "")
        }.getOrNull() ?: return false

        val product = search.optJSONObject("product") ?: return false

        // Sizes are tried in order: the search's unitQuantity, the product's selectedUnitQuantity,
        // then its default size. With none of these the row is not linked.
        val unitQuantity = search.optJSONObject("unitQuantity")
            ?: product.optJSONObject("selectedUnitQuantity")
            ?: defaultSize(product)
            ?: return false

        // optLong gives 0 for a missing key, so any id of 0 or less counts as absent and the
        // search's unit id is used. unitId may still end up null.
        val unitId = unitQuantity.optLong("unit_id").takeIf { it > 0 }
            ?: search.optJSONObject("unit")?.optLong("id")

        productOnServer(
            row,
            status = "linked",
            productId = product.getLong("id"),
            unitQuantityId = unitQuantity.optLong("id"),
            unitId = unitId,
            note = "Already on the server as \"${product.optString("name")}\" (same barcode): sales use that product."
        )

        return true
    }

    /** The product's default selling size, or its first size when none is marked default. */
    private fun defaultSize(product: JSONObject): JSONObject? {
        val sizes = product.optJSONArray("unit_quantities") ?: return null

        val all = (0 until sizes.length()).map { sizes.getJSONObject(it) }

        // When the array is empty, optJSONObject(0) gives null.
        return all.firstOrNull { it.optBoolean("is_default_selling_unit") }
            ?: sizes.optJSONObject(0)
    }

    private suspend fun productOnServer(
        row: PendingProductEntity,
        status: String,
        productId: Long,
        unitQuantityId: Long?,
        unitId: Long?,
        note: String
    ) {
        withContext(Dispatchers.IO) {
            // The writes in productOnServerTransaction commit or roll back together.
            db.withTransaction {
                productOnServerTransaction(
                    row,
                    status,
                    note,
                    productId,
                    unitQuantityId,
                    unitId
                )
            }
        }

        Log.i(TAG, "Offline product ${row.uuid} is product $productId on the server ($status)")
    }

    private suspend fun failProduct(row: PendingProductEntity, now: Long, message: String) {
        // The backoff uses the attempt count before this failure. For example, a row with attempts
        // = 0 becomes attempts = 1 and waits backoffMillis(0).
        db.pendingProductDao().update(
            row.copy(
                status = "failed",
                attempts = row.attempts + 1,
                nextAttemptAt = now + backoffMillis(row.attempts),
                lastError = message
            )
        )

        Log.w(TAG, "Offline product ${row.uuid} not uploaded: $message")
    }

    /** If a sale references an id that is a TEMP id, this gives the real one. */
    private fun resolutionOf(
        created: List<PendingProductEntity>,
        tempId: Long
    ): OfflineProducts.Resolution? {
        val row = created.firstOrNull {
            // One temp id is checked against both the product and unit-quantity temp ids. The
            // first matching row wins.
            it.tempProductId == tempId || it.tempUnitQuantityId == tempId
        } ?: return null
        return OfflineProducts.Resolution(
            name = row.name,
            productId = row.serverProductId,
            unitQuantityId = row.serverUnitQuantityId,
            unitId = row.serverUnitId
        )
    }

    suspend fun enqueueSale(request: CreateOrderRequest) = withSyncLock {
        val companyId = requireCompanyId()
        // rawOrder is left null, so the typed request is encoded with Moshi.
        enqueueSaleRow(
            companyId = companyId,
            request = request
        )
    }

    private suspend fun enqueueSaleRow(companyId: Long, request: CreateOrderRequest, rawOrder: String? = null) {
        val adapter = moshi.adapter(CreateOrderRequest::class.java)
        db.pendingSyncQueueDao().enqueue(
            PendingSyncQueueEntity(
                companyId = companyId,
                type = "sale",
                clientUuid = request.uuid,
                action = "create",

                // When the order came from raw JSON, queue that JSON (wrapped)
                // instead of re-encoding the typed request.
                payloadJson = rawOrder?.let { OfflineOrderBody.wrap(it) } ?: adapter.toJson(request),

                status = "pending",
                createdAtMillis = System.currentTimeMillis()
            )
        )
    }
}
