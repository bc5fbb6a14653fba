package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.remote.ApiService
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file shows one part of the SyncManager class: the loop that uploads due pending
// products to the server and records the outcome of each one. The rest of the class is in
// other files. Members used here but declared elsewhere:
//   private suspend fun linkToExisting(row: PendingProductEntity): Boolean
//   private fun defaultSize(product: JSONObject): JSONObject?
//   private suspend fun productOnServer(row: PendingProductEntity, status: String, productId: Long, unitQuantityId: Long?, unitId: Long?, note: String?)
//   private suspend fun failProduct(row: PendingProductEntity, now: Long, message: String)
class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
) {

    companion object

    /**
     * Uploads the pending products that are due. Returns true if the session has expired
     * (HTTP 401 from the create call); a connection error stops the run and returns false.
     */
    private suspend fun uploadPendingProducts(): Boolean {
        // One timestamp serves both the due check and every failure recorded in this run.
        val now = System.currentTimeMillis()
        for (row in db.pendingProductDao().findDue(now)) {
            try {
                val body = JSONObject(row.payload).put("client_uuid", row.uuid).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val raw = api.createQuickProductRaw(body)
                val json = (if (raw.isSuccessful) raw.body() else raw.errorBody())?.string().orEmpty()
                val parsed = runCatching { JSONObject(json) }.getOrNull()
                // A missing or blank message falls back to the status code, for example "HTTP
                // 500".
                val message = parsed?.optString("message")?.ifBlank { null } ?: "HTTP ${raw.code()}"
                val data = parsed?.optJSONObject("data")
                val product = data?.optJSONObject("product")

                when {
                    // A 200 without status "success" or without a product object falls to the else
                    // branch and fails the row.
                    raw.code() == 200 && parsed?.optString("status") == "success" && product != null -> {
                        val size = defaultSize(product)
                        productOnServer(
                            row = row,
                            status = "uploaded",
                            productId = product.getLong("id"),
                            unitQuantityId = size?.optLong("id"),
                            unitId = size?.optLong("unit_id"),
                            note = null,
                        )
                    }

                    // Returns at once: rows after this one are not tried in this run, since every
                    // later create call would get the same 401.
                    raw.code() == 401 -> {
                        failProduct(row, now, "Sign-in has expired — sign in again on this device to upload this product.")
                        return true
                    }

                    // A barcode clash is first tried as a link to the existing product. The server
                    // message is recorded only if linking fails.
                    raw.code() == 422 && row.barcode != null &&
                        message.contains("already assigned to another product", ignoreCase = true) -> {
                        if (!linkToExisting(row)) failProduct(row, now, message)
                    }

                    else -> failProduct(row, now, message)
                }
            } catch (e: IOException) {
                // A lost connection stops the run instead of failing each remaining row in turn.
                // It returns false because it is not a session expiry.
                failProduct(row, now, "No connection to the server.")
                return false
            } catch (e: Exception) {
                // Any other error, such as a malformed stored payload or a product without an id,
                // fails only this row, and the loop goes on.
                failProduct(row, now, e.message ?: e.toString())
            }
        }
        return false
    }

}
