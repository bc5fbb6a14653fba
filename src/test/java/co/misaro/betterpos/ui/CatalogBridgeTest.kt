package co.misaro.betterpos.ui

import android.app.Application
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

    @Test
    fun `J17 explore`() {
        shop = SyncedShop()
        for (t in listOf("cola", "2000002", "RICE-5", "89020", "tea", "CHIPS20", "8902000000026", "c", "0000", "   ")) {
            val a = shop.catalog.search(t, 20)
            println("SEARCH $t -> " + (a?.let { JSONArray(it) }?.let { arr -> List(arr.length()) { arr.getJSONObject(it).let { o -> o.getString("match") + ":" + o.getJSONObject("product").getString("name") + "#" + o.getJSONObject("unitQuantity").getInt("id") } } } ?: a))
        }
        println("PS " + shop.catalog.lookup("products-search", "{\"search\":\"cola\",\"limit\":10}", false))
        println("POS " + shop.catalog.lookup("pos-search", "{\"search\":\"cola\"}", false)?.take(200))
    }
}
