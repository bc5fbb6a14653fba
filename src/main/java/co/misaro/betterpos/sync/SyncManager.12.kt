package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.ApiService
import co.misaro.betterpos.data.remote.CreateOrderRequest
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val moshi: Moshi
) {

    companion object

    /** Thrown when an order waits on a `pending_products` row that has not been uploaded yet. */
    private class WaitingForProductException(message: String) : Exception(message)

    private fun backoffMillis(retryCountBeforeThisFailure: Int): Long {
        val backoffs = longArrayOf(
            1 * 60_000L,   // 1 min
            5 * 60_000L,   // 5 min
            15 * 60_000L,  // 15 min
            30 * 60_000L,  // 30 min
            60 * 60_000L   // 1 hour (cap)
        )
        /**
         * Clamps the index so any retry count maps to a delay: 0 gives 1 min, 2 gives 15 min, and
         * 4 or more stays at the 1 hour cap. Negative counts fall back to 1 min.
         */
        return backoffs[retryCountBeforeThisFailure.coerceIn(0, backoffs.lastIndex)]
    }

    /**
     * Best-effort: pull a human-readable `message` field out of the API error body, prefixed with
     * "HTTP <code>". Returns null when the body is missing, unparseable or has no message.
     */
    private fun serverMessage(e: HttpException): String? = try {
        // Any read or JSON parse error falls through to the catch and yields null.
        e.response()?.errorBody()?.string()
            ?.let { JSONObject(it).optString("message").takeIf(String::isNotBlank) }
            ?.let { "HTTP ${e.code()}: $it" }
    } catch (_: Exception) {
        null
    }

    /** Marks a queue entry as failed, scheduling its next retry per the backoff schedule. */
    private suspend fun failQueueItem(item: PendingSyncQueueEntity, now: Long, message: String) {
        Log.w("SyncManager", "pending_sync_queue item ${item.queueId} (${item.entity}) failed: $message")
        // The delay comes from the retry count before this failure, so an item at retryCount 1
        // next becomes due at now + 5 min.
        db.pendingSyncQueueDao().markFailed(
            item.queueId,
            now,
            now + backoffMillis(item.retryCount),
            message
        )
    }

    /**
     * Re-uploads an offline sale. The queue payload is either a plain CreateOrderRequest or a
     * wrapped raw API body ([OfflineOrderBody]) whose references to not-yet-uploaded new products
     * are resolved before sending. A sale whose products have not all uploaded yet is left
     * pending so a later run retries it.
     */
    private suspend fun uploadSale(item: PendingSyncQueueEntity) {
        val embedded = OfflineOrderBody.unwrap(item.payload)
        if (embedded != null) {
            val created = db.pendingProductDao().all()
            // Waiting is thrown before any request is sent, so a sale with unresolved products
            // never uploads partially.
            when (val remap = OfflineProducts.remapOrderBody(embedded) { tempId -> resolutionOf(created, tempId) }) {
                is OfflineProducts.Remap.Waiting -> throw WaitingForProductException(
                    "Waiting for the new product \"${remap.productName}\" to upload first."
                )
                is OfflineProducts.Remap.Done -> {
                    // Send the resolved JSON body as-is instead of re-serializing it.
                    val response = api.createOrderRaw(
                        remap.body.toRequestBody("application/json; charset=utf-8".toMediaType())
                    )
                    // The wrapped body is keyed by the queue entry's entityRef, while the plain
                    // path uses the request's uuid.
                    db.saleDao().markSynced(item.entityRef, response.data.order.id)
                }
            }
        } else {
            // Plain CreateOrderRequest payload.
            val adapter = moshi.adapter(CreateOrderRequest::class.java)
            // Fails with IllegalStateException when the payload is JSON null.
            val request = checkNotNull(adapter.fromJson(item.payload)) {
                "Malformed sale payload for queue item ${item.queueId}"
            }
            val response = api.createOrder(request)
            db.saleDao().markSynced(request.uuid, response.data.order.id)
        }
        // Only reached after the sale is marked synced. Any exception above skips this, so the
        // queue entry is not marked done.
        db.pendingSyncQueueDao().markDone(item.queueId, System.currentTimeMillis())
    }

    /** Number of sales on [registerId] not yet synced for the current company; 0 when no company is set. */
    suspend fun salesNotUploadedFor(registerId: Long): Int {
        val companyId = serverConfigStore.getCompanyId() ?: return 0
        return db.saleDao().countNotSyncedForRegister(companyId, registerId)
    }

    /** Actionable sync queue entries plus product creations and edits not yet uploaded. */
    private suspend fun pendingWork(): Int {
        val queue = db.pendingSyncQueueDao().countActionable()
        val offlineProducts = db.pendingProductDao().countNotUploaded()
        val editedProducts = db.pendingProductEditDao().countNotUploaded()
        return queue + offlineProducts + editedProducts
    }
}
