package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.remote.ApiService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
) {

    companion object {
        private const val TAG = "SyncManager"
    }

    /**
     * Uploads due queued offline product edits, one at a time.
     * Returns true if the server reported the sign-in as expired, which stops the pass.
     */
    private suspend fun uploadPendingEdits(): Boolean {
        val now = System.currentTimeMillis()
        // Only edits whose next attempt is due at this moment are picked up.
        for (edit in db.pendingProductEditDao().findDue(now)) {
            // Resolve the server id of the product this edit targets.
            val productId: Long = if (edit.productId < 0L) {
                // A product created offline: the edit needs its server id, so it
                // waits (deferred, not failed) until the product itself is uploaded.
                val pending = db.pendingProductDao().findByTempId(edit.productId)
                val serverId = pending?.serverProductId
                if (serverId == null) {
                    // If no pending product row exists, the edit's own name is shown instead.
                    val product = pending?.name ?: edit.name
                    // The wait is not counted as an attempt. It is checked again 30 s later: now +
                    // 30_000 ms.
                    db.pendingProductEditDao().update(
                        edit.copy(
                            lastError = "Waiting for the new product \"$product\" to upload first.",
                            nextAttemptAt = now + 30_000L,
                        ),
                    )
                    continue
                }
                serverId
            } else {
                edit.productId
            }

            try {
                // Send the row's uuid along with the payload as client_uuid.
                val body = JSONObject(edit.payload).put("client_uuid", edit.uuid).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val response = api.updateQuickProductRaw(productId, body)

                val errorBody = if (response.isSuccessful) response.body() else response.errorBody()
                // The body can be read only once, so it is read into a string here and parsed from
                // that copy.
                val raw = errorBody?.string().orEmpty()
                // A body that is not JSON gives null here, so the message falls back to the status
                // code, for example "HTTP 502".
                val json = runCatching { JSONObject(raw) }.getOrNull()
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "HTTP ${response.code()}"

                // Only a 200 whose JSON says "success" counts. Any other 2xx, or a 200 with
                // another or no status, goes through the failure branches below.
                val success = response.code() == 200 && json?.optString("status") == "success"
                if (success) {
                    db.pendingProductEditDao().update(
                        edit.copy(status = "uploaded", attempts = edit.attempts + 1, lastError = null),
                    )
                    Log.i(TAG, "Offline product edit ${edit.uuid} uploaded (product $productId)")
                    continue
                }

                when (response.code()) {
                    // Sign-in expired: record it and stop the pass.
                    401 -> {
                        failEdit(edit, now, "Sign-in has expired — sign in again on this device to upload this edit.")
                        return true
                    }
                    // The product no longer exists — the edit can never apply, so
                    // reject it rather than retrying.
                    404 -> {
                        db.pendingProductEditDao().update(
                            edit.copy(
                                status = "rejected",
                                attempts = edit.attempts + 1,
                                lastError = "This product is no longer on the server (deleted?): the edit made offline was not applied.",
                            ),
                        )
                        Log.w(TAG, "Offline product edit ${edit.uuid} dropped: product $productId is gone from the server")
                    }
                    // Any other rejection: set the edit aside or schedule a retry.
                    else -> setAsideOrRetry(edit, productId, now, response.code(), message)
                }
            } catch (e: IOException) {
                // No connection — record it and stop the whole pass.
                failEdit(edit, now, "No connection to the server.")
                // Returning false ends the pass without reporting an expired sign-in. The edits
                // not yet reached stay queued.
                return false
            } catch (e: Exception) {
                // Any other exception fails only this edit, and the loop goes on to the next one.
                failEdit(edit, now, e.message ?: e.toString())
            }
        }
        return false
    }

}
