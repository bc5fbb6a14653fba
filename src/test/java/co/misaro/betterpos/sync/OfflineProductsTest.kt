package co.misaro.betterpos.sync

import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.ui.OfflineCheckoutBridge
import co.misaro.betterpos.ui.OfflineProductsBridge
import co.misaro.betterpos.ui.PosOfflineInterceptor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J15: products created and edited through AndroidOfflineProducts while offline, uploaded by the next sync. */
@RunWith(AppTestRunner::class)
class OfflineProductsTest {

    /** The bridges with MainActivity's arguments; the device is offline and the page is the server's. */
    private class Bridges(f: SyncFixture) {
        val interceptor = PosOfflineInterceptor(f.app.database, f.app.serverConfigStore) { false }
        val products = OfflineProductsBridge(f.sync, { true }, { id, edit -> interceptor.productForEdit(id, edit) },
            { interceptor.quickProductForm()?.toString() })
        val checkout = OfflineCheckoutBridge(f.sync) {}
    }

    private fun SyncFixture.upload() = io { sync.performDeltaSync(automatic = false) }

    private fun edit(productId: Long, uuid: String, vararg fields: Pair<String, Any>) = JSONObject()
        .put("product_id", productId)
        .put("payload", JSONObject(fields.toMap()).put("client_uuid", uuid).put("changed_fields", JSONArray(fields.map { it.first })))
        .toString()

    @Test
    fun productsCreatedOfflineAreCreatedOnTheServerAndTheSaleNamesTheirNewIds() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        val bridges = Bridges(f)
        assertNotNull(bridges.products.quickProductForm())
        fun create(name: String, barcode: String) = JSONObject(bridges.products.queueProduct(JSONObject()
            .put("name", name).put("selling_price", 90).put("category_id", 1).put("unit_id", 1)
            .put("barcode", barcode).put("current_stock", 5).toString()))
            .getJSONObject("data").getJSONObject("product")
        create("Masala Chai", "LOCAL-A")
        val biscuits = create("Ginger Biscuits", "LOCAL-B")
        val tempId = biscuits.getLong("id")
        val tempSize = biscuits.getJSONArray("unit_quantities").getJSONObject(0).getLong("id")
        assertEquals("Ginger Biscuits", JSONObject(bridges.products.productForEdit(tempId, false)!!).getJSONObject("product").getString("name"))

        // Sold before either product is on the server.
        val uuid = "1d2c3b4a-5f6e-4d7c-8b9a-0f1e2d3c4b5a"
        bridges.checkout.queueSale(SyncFixture.salePayload(uuid, 1L, Triple(tempId, tempSize, 90.0), Triple(1L, 1L, 650.0)))
        f.upload()

        val created = f.backend.product(f.backend.orders().single { it["uuid"] == uuid }.let { order ->
            ((order["products"] as List<*>)[0] as Map<*, *>)["product_id"] as Number
        }.toLong())!!
        assertEquals("Ginger Biscuits", created["name"])
        assertTrue(f.backend.requests().count { it.startsWith("POST /api/quick-product") } == 2)
        assertEquals(0, f.sync.state.value.pendingUploadCount)
        // The temporary rows gave way to the server's copy.
        assertNull(f.io { f.db.productDao().findById(tempId, 1) })
    }

    @Test
    fun anOfflineEditShowsAtOnceAndReachesTheServer() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        val bridges = Bridges(f)

        val reply = JSONObject(bridges.products.updateProduct(edit(3, "2e3d4c5b-6a7f-4e8d-9c0b-1a2f3e4d5c6b",
            "name" to "Sunflower Oil 1L Gold", "selling_price" to 185)))

        assertEquals("success", reply.getString("status"))
        assertEquals("Sunflower Oil 1L Gold", reply.getJSONObject("data").getJSONObject("product").getString("name"))
        assertEquals(1, f.sync.state.value.pendingUploadCount)
        f.upload()
        assertEquals("Sunflower Oil 1L Gold", f.backend.product(3)!!["name"])
        assertEquals(0, f.sync.state.value.pendingUploadCount)
    }

    @Test
    fun anEditTheServerRefusesIsSetAsideReportedAndNotSentAgain() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        val bridges = Bridges(f)
        f.backend.refuseEdits(4, "This product can't be edited from the POS.")
        bridges.products.updateProduct(edit(4, "3f4e5d6c-7b8a-4f9e-8d1c-2b3a4f5e6d7c", "name" to "Green Tea 250g"))
        fun puts() = f.backend.requests().count { it.startsWith("PUT /api/quick-product/4") }

        f.upload()
        // The refused edit is retried once, after its wait: a minute passes.
        f.io { f.db.openHelper.writableDatabase.execSQL("UPDATE pending_product_edits SET nextAttemptAtMs = 0") }
        f.upload()
        f.upload()

        assertEquals(2, puts())
        assertEquals("Tea 250g", f.io { f.db.productDao().findById(4, 1)?.name })
        assertTrue(f.sync.state.value.refusedEdits!!.contains("Green Tea 250g"))
        assertEquals(0, f.sync.state.value.pendingUploadCount)

        // Saved again online: the notice goes.
        bridges.products.productSaved("4")
        assertNull(f.sync.state.value.refusedEdits)
    }
}
