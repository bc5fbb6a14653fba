package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface
import co.misaro.betterpos.sync.SyncManager
import co.misaro.betterpos.sync.SyncManager.RegisterRequiredException
import co.misaro.betterpos.sync.SyncManager.TenantSwitchBlockedException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * JavaScript calls into these methods on a WebView background thread, and runBlocking holds that
 * thread until the sync call returns.
 */
class OfflineCheckoutBridge(
    private val syncManager: SyncManager,
    private val onSalesWaiting: () -> Unit = {},
) {
    /**
     * Returns the number of sales not yet uploaded for the given register.
     *
     * @param registerId the register whose sales are counted.
     * @return the count; 0 on any exception.
     */
    @JavascriptInterface
    fun salesWaiting(registerId: Long): Int = runBlocking {
        try {
            val count = syncManager.salesNotUploadedFor(registerId)
            // The callback fires only for a positive count, never on error.
            if (count > 0) {
                onSalesWaiting()
            }
            count
        } catch (_: Exception) {
            // A failure reads as zero, the same as nothing waiting.
            0
        }
    }

    /**
     * Persists one offline sale and returns a JSON result.
     *
     * @param payloadJson the JSON payload string describing the sale.
     * @return a JSON string with either `{status:success, uuid:...}` or
     * `{status:error, code:..., message:...}`.
     */
    @JavascriptInterface
    fun queueSale(payloadJson: String): String = runBlocking {
        try {
            val saleUuid = syncManager.recordOfflineSale(payloadJson)
            JSONObject().apply {
                put("status", "success")
                put("uuid", saleUuid)
            }.toString()
        } catch (e: RegisterRequiredException) {
            JSONObject().apply {
                put("status", "error")
                put("code", "REGISTER_REQUIRED")
                put("message", e.message)
            }.toString()
        } catch (e: TenantSwitchBlockedException) {
            JSONObject().apply {
                put("status", "error")
                put("code", "TENANT_SWITCH_PENDING")
                put("message", e.message)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("status", "error")
                put("code", "QUEUE_FAILED")
                put("message", e.message ?: "Unable to save this sale offline.")
            }.toString()
        }
    }
}
