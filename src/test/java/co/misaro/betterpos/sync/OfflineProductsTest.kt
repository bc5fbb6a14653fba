/*
 * Tests offline product creation and editing through the AndroidOfflineProducts bridge, and their
 * upload by a later sync. The first test drives the whole app through AppRun: signed in, then
 * offline, it creates a product, edits product 3 and sells the new product under its temporary
 * ids. Back online, a tap on the sync status button uploads all three. The second test uses
 * SyncFixture alone, with the stub set to refuse edits of product 4, and checks how many times the
 * refused edit is sent and how it is reported. `edit` builds the JSON the page hands the bridge,
 * and `page` makes each bridge call off the test thread.
 */
package co.misaro.betterpos.sync

import android.view.View
import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.R
import co.misaro.betterpos.ui.AppRun
import co.misaro.betterpos.ui.OfflineCheckoutBridge
import co.misaro.betterpos.ui.OfflineProductsBridge
import co.misaro.betterpos.ui.shadow
import co.misaro.betterpos.ui.signedIn
import co.misaro.betterpos.ui.webView
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Products created and edited through AndroidOfflineProducts while offline, uploaded by the next sync. */
@RunWith(AppTestRunner::class)
class OfflineProductsTest {

    /**
     * For edit(3, u, "name" to "X", "selling_price" to 185), the result is
     * {"product_id":3,"payload":{"name":"X","selling_price":185,"client_uuid":u,"changed_fields":["name","selling_price"]}}.
     */
    private fun edit(productId: Long, uuid: String, vararg fields: Pair<String, Any>) = JSONObject()
        .put("product_id", productId)
        .put("payload", JSONObject(fields.toMap()).put("client_uuid", uuid).put("changed_fields", JSONArray(fields.map { it.first })))
        .toString()

    /** What the page gets back from the bridge, called from the WebView's own thread as the page does. */
    private fun <T> page(call: () -> T): T {
        var reply: Result<T>? = null
        // runCatching carries the result or exception back to the test thread. join() makes the
        // thread's write to `reply` visible before it is read.
        thread { reply = runCatching(call) }.join()
        // getOrThrow rethrows on the test thread anything the bridge threw, so the test fails
        // there.
        return reply!!.getOrThrow()
    }

    @Test
    fun productsCreatedAndEditedOfflineReachTheServerAndTheSaleNamesTheNewId() {
        val run = AppRun()
        try {
            val main = run.signedIn()
            run.online(false)
            val products = main.webView.shadow.getJavascriptInterface("AndroidOfflineProducts") as OfflineProductsBridge
            val checkout = main.webView.shadow.getJavascriptInterface("AndroidOfflineCheckout") as OfflineCheckoutBridge
            assertNotNull(page { products.quickProductForm() })
            val biscuits = JSONObject(page { products.queueProduct(JSONObject()
                .put("name", "Ginger Biscuits").put("selling_price", 90).put("category_id", 1).put("unit_id", 1)
                .put("barcode", "LOCAL-B").put("current_stock", 5).toString()) })
                .getJSONObject("data").getJSONObject("product")
            val tempId = biscuits.getLong("id")
            // The temporary unit quantity id goes into the sale line at 128.
            val tempSize = biscuits.getJSONArray("unit_quantities").getJSONObject(0).getLong("id")
            assertEquals("Ginger Biscuits", JSONObject(page { products.productForEdit(tempId, false) }!!).getJSONObject("product").getString("name"))
            // An edit shows at once.
            val edited = JSONObject(page { products.updateProduct(edit(3, "2e3d4c5b-6a7f-4e8d-9c0b-1a2f3e4d5c6b",
                "name" to "Sunflower Oil 1L Gold", "selling_price" to 185)) })
            assertEquals("Sunflower Oil 1L Gold", edited.getJSONObject("data").getJSONObject("product").getString("name"))
            // Sold before the product is on the server.
            val uuid = "1d2c3b4a-5f6e-4d7c-8b9a-0f1e2d3c4b5a"
            // The sale names the temporary product and size, because the product has no server id
            // yet.
            page { checkout.queueSale(SyncFixture.salePayload(uuid, 1L, Triple(tempId, tempSize, 90.0), Triple(1L, 1L, 650.0))) }
            // One pending upload for each queued action: the new product, the edit and the sale.
            assertEquals(3, main.syncManager.state.value.pendingUploadCount)

            run.online(true)
            main.findViewById<View>(R.id.syncStatusButton).performClick()
            // Waits until the order has reached the stub and no sync still holds SyncManager's
            // locks.
            run.waitUntil("the upload") { run.backend.orders().any { it["uuid"] == uuid } && run.quiet() }

            val order = run.backend.orders().single { it["uuid"] == uuid }
            // The order's first line names the product by the id the server gave it, not by the
            // temporary id.
            val created = run.backend.product((((order["products"] as List<*>)[0] as Map<*, *>)["product_id"] as Number).toLong())!!
            assertEquals("Ginger Biscuits", created["name"])
            assertEquals("Sunflower Oil 1L Gold", run.backend.product(3)!!["name"])
            assertEquals(0, main.syncManager.state.value.pendingUploadCount)
            // The temporary product gave way to the server's copy.
            assertNull(runBlocking(Dispatchers.IO) { run.app.database.productDao().findById(tempId, 1) })
        } finally {
            run.close()
        }
    }

    @Test
    fun anEditTheServerRefusesIsSetAsideReportedAndNotSentAgain() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        f.backend.refuseEdits(4, "This product can't be edited from the POS.")
        f.io { f.sync.queueOfflineProductEdit(edit(4, "3f4e5d6c-7b8a-4f9e-8d1c-2b3a4f5e6d7c", "name" to "Green Tea 250g")) }
        fun puts() = f.backend.requests().count { it.startsWith("PUT /api/quick-product/4") }
        fun upload() = f.io { f.sync.performDeltaSync(automatic = false) }

        // The first upload sends the edit once, and the stub refuses it.
        upload()
        // The refused edit is retried once, after its wait: a minute passes.
        f.io { f.db.openHelper.writableDatabase.execSQL("UPDATE pending_product_edits SET nextAttemptAtMs = 0") }
        // The second refusal sets the edit aside. The upload at 159 sends nothing, which leaves
        // two PUTs in all.
        upload()
        upload()

        assertEquals(2, puts())
        // The local product keeps the server's name; the refused change is not applied.
        assertEquals("Tea 250g", f.io { f.db.productDao().findById(4, 1)?.name })
        assertTrue(f.sync.state.value.refusedEdits!!.contains("Green Tea 250g"))
        // An edit that has been set aside no longer counts as pending.
        assertEquals(0, f.sync.state.value.pendingUploadCount)

        // Saved again online: the notice goes.
        f.io { f.sync.resolveRefusedEdits(4) }
        assertNull(f.sync.state.value.refusedEdits)
    }
}
