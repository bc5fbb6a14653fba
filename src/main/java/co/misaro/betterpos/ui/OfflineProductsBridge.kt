package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface
import co.misaro.betterpos.sync.SyncManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge for saving and reading products on this tablet while there is no connection.
 *
 * Every method checks [isServerPage] first and refuses to do anything on any other page.
 */
class OfflineProductsBridge(
    private val syncManager: SyncManager,
    private val isServerPage: () -> Boolean,
    /** The edit form of an existing product as a JSONObject, or `null` when there is no local copy of it. */
    private val editForm: (productId: Long, includeUnitQuantities: Boolean) -> JSONObject? = { _, _ -> null },
    /** The saved product form. */
    private val savedForm: () -> String?,
) {
    /**
     * Queues a new product on this tablet so it can be created on the server later. Answers with the
     * sync manager's reply, or an error reply when queueing failed.
     */
    @JavascriptInterface
    fun queueProduct(payloadJson: String?): String {
        // Any other page gets this same error reply, and the sync manager is never called.
        if (!isServerPage()) return JSONObject().put("status", "error").put("message", "Not allowed.").toString()

        return try {
            // A null payload is passed on as an empty string. runBlocking holds the calling thread
            // until queueing ends, so the page gets the reply synchronously.
            runBlocking { syncManager.queueOfflineProduct(payloadJson.orEmpty()) }
        } catch (exception: Exception) {
            // An exception without a message falls back to a fixed text, so an error reply always
            // carries a message.
            JSONObject()
                .put("status", "error")
                .put("message", exception.message ?: "This product could not be saved on this tablet.")
                .toString()
        }
    }

    /** The saved product form, or `null` on any other page or when it could not be read. */
    @JavascriptInterface
    fun quickProductForm(): String? {
        if (!isServerPage()) return null

        // A failure while reading the form is answered as null, just like having no saved form.
        return try { savedForm() } catch (exception: Exception) { null }
    }

    /**
     * Queues an edit to an existing product on this tablet, blocking until it is queued, and answers with
     * the product as it now reads locally together with its visible unit quantities.
     */
    @JavascriptInterface
    fun updateProduct(requestJson: String?): String {
        if (!isServerPage()) return JSONObject().put("status", "error").put("message", "Not allowed.").toString()

        return try {
            // The sync manager's reply must parse as a JSON object. If it does not, JSONObject
            // throws and the catch below answers with an error.
            val reply = JSONObject(runBlocking { syncManager.queueOfflineProductEdit(requestJson.orEmpty()) })
            // A reply that is not a success is handed back untouched.
            if (reply.optString("status") != "success") return reply.toString()

            // On a success reply without product_id, getLong throws, which also ends in the catch
            // below.
            val productId = reply.getLong("product_id")
            // The product is read back without its unit quantities form. With no local copy or no
            // "product" key, the page gets the error below, though the edit is already queued.
            val product = editForm(productId, false)?.optJSONObject("product")
                ?: return JSONObject()
                    .put("status", "error")
                    .put("message", "The changes are saved on this tablet, but the product could not be read back. Search for it again.")
                    .toString()

            // Only the unit quantities that are visible are offered for selling.
            val quantities = product.optJSONArray("unit_quantities") ?: JSONArray()
            val visible = JSONArray()
            for (index in 0 until quantities.length()) {
                // Entries that are not objects are skipped, and a missing "visible" counts as
                // visible. For example, three entries with one marked false give two.
                val size = quantities.optJSONObject(index) ?: continue
                if (size.optBoolean("visible", true)) visible.put(size)
            }

            JSONObject()
                .put("status", "success")
                .put("message", reply.optString("message"))
                .put(
                    "data",
                    JSONObject()
                        .put("product", product)
                        .put("selling_unit_quantities", visible),
                )
                .toString()
        } catch (exception: Exception) {
            JSONObject()
                .put("status", "error")
                .put("message", exception.message ?: "These changes could not be saved on this tablet.")
                .toString()
        }
    }

    /** The edit form of a product from its local copy, or `null` when there is none. */
    @JavascriptInterface
    fun productForEdit(productId: Long, withForm: Boolean): String? {
        if (!isServerPage()) return null

        return try {
            editForm(productId, withForm)?.toString()
        } catch (exception: Exception) {
            null
        }
    }

    /** Called once a product was saved; resolves the edits to it that were refused. */
    @JavascriptInterface
    fun productSaved(productId: String?) {
        // A missing, unparsable, zero or negative ID returns before the page check is made.
        val id = productId?.toLongOrNull() ?: return
        if (id <= 0) return
        if (!isServerPage()) return

        // Failures are dropped, and the page gets no result from this call either way.
        try { runBlocking { syncManager.resolveRefusedEdits(id) } } catch (exception: Exception) { }
    }
}
