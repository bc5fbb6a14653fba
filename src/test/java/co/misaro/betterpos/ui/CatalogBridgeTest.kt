package co.misaro.betterpos.ui

import android.app.Application
import co.misaro.betterpos.stubs.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J17, J19: the page's calls on AndroidCatalog, answered from Room filled by a sync from the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogBridgeTest {
    private lateinit var shop: SyncedShop

    @After
    fun stop() = shop.stop()

    private fun hits(json: String?): List<String> = JSONArray(json).let { a ->
        List(a.length()) { a.getJSONObject(it).let { h -> h.getJSONObject("product").getString("name") + "#" + h.getJSONObject("unitQuantity").getInt("id") } }
    }

    @Test
    fun `J17 search and lookup find products by barcode and name, by tier, then name, then id`() {
        // Sugar's own barcode is the word the cashier types: an exact barcode ranks above names that contain it.
        shop = SyncedShop(seed = StubBackend.defaultSeed().replace("\"barcode\": \"2000002\"", "\"barcode\": \"COLA\""))
        val expected = listOf("Sugar (loose)#2", "Chocolate Bar#11", "Cola 500ml#5", "Cola 500ml#6")
        assertEquals(expected, hits(shop.catalog.search("COLA", 10)))
        assertEquals(expected.take(2), hits(shop.catalog.search("COLA", 2)))
        // A disabled product ("Old Stock Soap") is never a hit.
        assertEquals(emptyList<String>(), hits(shop.catalog.search("soap", 10)))
        assertEquals("[]", shop.catalog.search("  ", 10))

        val pos = JSONObject(shop.catalog.lookup("pos-search", """{"search":"COLA"}""", false)!!)
        assertEquals(expected, hits(pos.getJSONArray("body").toString()))
        val cards = JSONObject(shop.catalog.lookup("products-search", """{"search":"cola","limit":10}""", false)!!).getJSONArray("body")
        assertEquals(listOf("Chocolate Bar", "Cola 500ml"), List(cards.length()) { cards.getJSONObject(it).getString("name") })

        shop.serverPage = false
        assertNull(shop.catalog.search("COLA", 10))
    }

    @Test
    fun `J19 applyStock changes the stock the next product answer shows`() {
        shop = SyncedShop()
        shop.catalog.applyStock("""[{"id":1,"quantity":7,"at":${System.currentTimeMillis() / 1000.0}}]""")
        val found = shop.json("/api/products/search/using-barcode/8901000000011")
        assertEquals(7.0, found.getJSONObject("unitQuantity").getDouble("quantity"), 0.0)
    }
}
