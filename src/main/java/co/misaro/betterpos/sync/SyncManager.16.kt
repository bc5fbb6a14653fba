package co.misaro.betterpos.sync

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.PendingProductEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class SyncManager(
    private val context: Context,
    private val db: AppDatabase,
    private val api: SyncApi,
) {
    private val queueDao = db.queueDao()
    private val catalogCursorDao = db.catalogCursorDao()
    private val pendingPaymentClientDao = db.pendingPaymentClientDao()

    private val _state = MutableStateFlow(SyncState())

    private class OfflineProductDraft(val json: JSONObject,
                                      val product: ProductEntity,
                                      val size: ProductUnitQuantityEntity,)

    private suspend fun editOfflineProduct(
        companyId: Long,
        tempId: Long,
        payload: JSONObject,
        changed: Set<String>,
    ): String {
        fun reply(status: String, message: String) = JSONObject()
            .put("status", status).put("message", message).toString()
        // A temp id owned by another company is answered as if it were absent.
        val pending = db.pendingProductDao().findByTempId(tempId)
            ?.takeIf { it.companyId == companyId }
            ?: return reply("error", "This product is not on this tablet.")
        // Once uploaded or linked, the server copy is the one that counts, so local edits are
        // refused.
        if (pending.status == "uploaded" ||
            pending.status == "linked") {
            return reply("error", "This new product is on the server now. Try again in a moment.")
        }
        // An unreadable stored payload is replaced by an empty object, so the merge starts from
        // only the changed keys.
        val merged = runCatching {
            JSONObject(pending.payload)
        }.getOrNull() ?: JSONObject()
        // Only keys named in changed are overwritten; a changed key missing from payload is stored
        // as JSON null rather than keeping its old value, so {"price"} with no price clears it.
        for (key in changed) {
            merged.put(key, if (payload.has(key)) payload.get(key) else JSONObject.NULL)
        }
        // The draft is rebuilt with the existing temp ids, uuid and barcode, so the upserts below
        // replace the cached rows.
        val (draft, message) = draftOfflineProduct(
            companyId, merged,
            pending.tempProductId, pending.tempUnitQuantityId,
            pending.uuid, pending.barcode,
        )
        if (draft == null) {
            return reply("error", message
                ?: "The changes could not be saved on this tablet.")
        }
        // A draft that failed before goes back into the upload queue.
        val retracted = pending.status == "failed"
        withContext(Dispatchers.IO) {
            // The pending row, cached product, size and requeue commit together or not at all.
            db.withTransaction {
                val queueDao = db.queueDao()
                val pendingProductDao = db.pendingProductDao()
                // Every successful edit resets the draft to pending and clears any earlier error.
                pendingProductDao.update(pending.copy(
                    barcode = draft.product.productBarcode,
                    payload = merged.toString(),
                    status = PendingProductEntity.STATUS_PENDING,
                    error = null,
                    updatedAt = System.currentTimeMillis(),
                ))
                db.productDao().upsert(draft.product)
                db.productUnitQuantityDao().upsert(draft.size)
                if (retracted) {
                    queueDao.requeue(
                        pending.uuid,
                        "Saved on this tablet. It uploads when the internet is back.",
                    )
                }
            }
        }
        Log.i("SyncManager", "Offline product ${pending.uuid} edited before upload (" +
            "${changed.joinToString()})")
        _state.value = _state.value.copy(pendingWork = pendingWork())
        return JSONObject()
            .put("status", "success")
            .put("message", "Saved on this tablet. It uploads when the internet is back.")
            .put("product_id", tempId)
            .toString()
    }

    /**
     * True when the barcode already names something other than
     * [productId]: a cached product or size of the same company, an
     * alias elsewhere in the same company, or a product of the same
     * company still waiting to be uploaded.
     */
    private suspend fun barcodeTakenElsewhere(
        companyId: Long,
        code: String,
        productId: Long,
    ): Boolean {
        val product = db.productDao().findByBarcode(code, companyId)
        if (product != null && product.id != productId) return true
        val size = db.productUnitQuantityDao().findByBarcode(code, companyId)
        // Sizes are compared by owning product, so a size of productId itself is no conflict.
        if (size != null && size.productId != productId) return true
        if (db.productUnitQuantityBarcodeAliasDao().countElsewhere(code, productId, companyId) > 0) {
            return true
        }
        return db.pendingProductDao().findWaitingByBarcode(companyId, code) != null
    }

    companion object

}
