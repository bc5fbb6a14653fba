package co.misaro.betterpos.ui

import android.app.Application
import co.misaro.betterpos.stubs.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J16, J18: the web page's GETs answered by PosOfflineInterceptor from Room filled by a sync from the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PosOfflineInterceptorTest {
    private lateinit var shop: SyncedShop

    @After
    fun stop() = shop.stop()

    @Test
    fun `J16 offline the catalog routes answer from Room, online they go to the network`() {
        // Batch expiry on: online, the server's answers carry batches, so nothing is answered locally.
        shop = SyncedShop(seed = StubBackend.defaultSeed().replace("\"ns_pos_batch_expiry_enabled\": false", "\"ns_pos_batch_expiry_enabled\": true"))
        val categories = shop.json("/api/categories/pos").getJSONArray("categories")
        assertEquals(listOf("Beverages", "Groceries"), List(categories.length()) { categories.getJSONObject(it).getString("name") }.sorted())
        assertEquals("Snacks", shop.json("/api/categories/pos/1").getJSONArray("categories").getJSONObject(0).getString("name"))

        val found = shop.json("/api/products/search/using-barcode/8901000000011")
        assertEquals("Basmati Rice 5kg", found.getJSONObject("product").getString("name"))
        assertEquals(1, found.getJSONObject("unitQuantity").getInt("id"))
        assertEquals(403, shop.answer("/api/products/search/using-barcode/8901000000059")!!.first)
        assertEquals(404, shop.answer("/api/products/search/using-barcode/0000000")!!.first)

        val edit = shop.json("/api/quick-product/1/edit?with_form=1")
        assertEquals("RICE-5", edit.getJSONObject("product").getString("sku"))
        assertTrue(edit.getJSONObject("form").getJSONArray("units").length() > 0)
        assertEquals(3, shop.json("/api/quick-product/form-data").getJSONArray("categories").length())
        val sizes = JSONArray(shop.answer("/api/products/5/units/quantities")!!.second)
        assertEquals(listOf(5, 6), List(sizes.length()) { sizes.getJSONObject(it).getInt("id") })
        val taxes = shop.json("/api/taxes/groups/1").getJSONArray("taxes")
        assertEquals(listOf(1, 2), List(taxes.length()) { taxes.getJSONObject(it).getInt("tax_id") })
        val image = shop.get("/storage/products/rice.png")!!
        assertEquals("image/png", image.mimeType)
        assertTrue(image.data.readBytes().isNotEmpty())

        shop.online = true
        for (path in listOf(
            "/api/categories/pos", "/api/products/search/using-barcode/8901000000011", "/api/quick-product/1/edit",
            "/api/quick-product/form-data", "/api/products/5/units/quantities", "/api/taxes/groups/1",
        )) assertNull(path, shop.get(path))
    }

    @Test
    fun `a barcode with a plus sign is looked up as it is`() {
        shop = SyncedShop()
        val found = shop.json("/api/products/search/using-barcode/JUICE%2B1L")
        assertEquals("Orange Juice 1L", found.getJSONObject("product").getString("name"))
    }

    @Test
    fun `J18 offline history find, options, order, products and payments answer for a downloaded order`() {
        shop = SyncedShop(history = true)
        val code = shop.backend.orders().first { (it["id"] as Number).toLong() == 1L }["code"]
        val found = shop.json("/api/pos/orders/find?status=paid&mode=order&search=$code")
        assertEquals(1, found.getJSONArray("data").getJSONObject(0).getInt("id"))
        assertEquals(1, found.getJSONObject("counts").getInt("paid"))
        assertEquals(0, found.getJSONObject("counts").getInt("hold"))
        assertTrue(shop.json("/api/pos/orders/find/options").has("today"))

        val order = shop.json("/api/orders/1")
        assertEquals("Asha Rao", order.getJSONObject("customer").getString("name"))
        assertEquals(2, JSONArray(shop.answer("/api/orders/1/products")!!.second).length())
        assertEquals(770, JSONArray(shop.answer("/api/orders/1/payments")!!.second).getJSONObject(0).getInt("value"))
        assertEquals(404, shop.answer("/api/orders/999")!!.first)
        // The page's lookup kinds answer the same from the bridge.
        assertEquals(404, JSONObject(shop.catalog.lookup("history-order", """{"id":999}""", false)!!).getInt("status"))

        shop.online = true
        assertNull(shop.get("/api/orders/1"))
    }
}
