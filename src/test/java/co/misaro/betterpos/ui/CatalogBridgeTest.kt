/*
 * Checks the page-facing catalog bridge after a signed-in sync from the stub backend. The first
 * test covers search ranking, the result limit, blank queries, the lookup kinds that wrap the same
 * hits, and refusal for a foreign origin. The second test covers stock updates and how repeated
 * catalogChanged calls are held back into a single delta sync. Each test builds its own AppRun,
 * and the @After method closes it.
 */
package co.misaro.betterpos.ui

import android.os.Looper
import co.misaro.betterpos.stubs.StubBackend
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's calls on AndroidCatalog as MainActivity registered it, after the sign-in's sync from the stub backend. */
@RunWith(AppTestRunner::class)
class CatalogBridgeTest {
    /**
     * Set at the top of each test, because the first test needs an altered seed and the second
     * needs the default one.
     */
    private lateinit var run: AppRun

    @After
    fun close() = run.close()

    /**
     * Turns each hit into "product name#unit quantity id", so one list assertion checks order and
     * unit together. For example, Cola with unit quantity 5 becomes "Cola 500ml#5".
     */
    private fun hits(json: String?): List<String> = JSONArray(json).let { a ->
        List(a.length()) { a.getJSONObject(it).let { h -> h.getJSONObject("product").getString("name") + "#" + h.getJSONObject("unitQuantity").getInt("id") } }
    }

    @Test
    fun `search and lookup find products by barcode and name, by tier, then name, then id`() {
        // Sugar's own barcode is the word the cashier types: an exact barcode ranks above names that contain it.
        run = AppRun(StubBackend.defaultSeed().replace("\"barcode\": \"2000002\"", "\"barcode\": \"COLA\""))
        val main = run.signedIn()
        run.online(false)
        // Sugar leads because of its exact barcode. Chocolate Bar ("choCOLAte") comes before Cola
        // 500ml by name. Cola's two unit quantities then follow by id, 5 before 6.
        val expected = listOf("Sugar (loose)#2", "Chocolate Bar#11", "Cola 500ml#5", "Cola 500ml#6")
        assertEquals(expected, hits(main.catalog.search("COLA", 10)))
        // The limit cuts the list after ranking, so limit 2 keeps the top two in the same order.
        assertEquals(expected.take(2), hits(main.catalog.search("COLA", 2)))
        // A disabled product ("Old Stock Soap") is never a hit.
        assertEquals(emptyList<String>(), hits(main.catalog.search("soap", 10)))
        // A whitespace-only query gives the literal "[]" rather than null.
        assertEquals("[]", main.catalog.search("  ", 10))

        // pos-search wraps the same ranked hits in an envelope under "body". The `!!` asserts that
        // this origin gets an answer.
        val pos = JSONObject(main.catalog.lookup("pos-search", """{"search":"COLA"}""", false)!!)
        assertEquals(expected, hits(pos.getJSONArray("body").toString()))
        // products-search gives one card per product, so Cola's two units collapse into one name.
        // Sugar, which matches only by barcode, is absent.
        val cards = JSONObject(main.catalog.lookup("products-search", """{"search":"cola","limit":10}""", false)!!).getJSONArray("body")
        assertEquals(listOf("Chocolate Bar", "Cola 500ml"), List(cards.length()) { cards.getJSONObject(it).getString("name") })

        // A page of another origin gets nothing.
        main.webView.shadow.webViewClient.onPageStarted(main.webView, "http://127.0.0.1:1/", null)
        // After a page start on another origin, search answers null rather than an empty array.
        assertNull(main.catalog.search("COLA", 10))
    }

    @Test
    fun `applyStock shows in the next product answer, catalogChanged leads to one delta sync 3 s later`() {
        run = AppRun()
        val main = run.signedIn()
        // Online with batch expiry off, the product answers are local too.
        main.catalog.applyStock("""[{"id":1,"quantity":7,"at":${System.currentTimeMillis() / 1000.0}}]""")
        // The stock is read back through the intercepted barcode route and polled until it shows
        // 7.
        run.waitUntil("the stock applied") {
            run.json(main, "/api/products/search/using-barcode/8901000000011").getJSONObject("unitQuantity").getDouble("quantity") == 7.0
        }

        // Counts delta-sync pulls in the stub backend's request log.
        fun pulls() = run.backend.requests().count { it.startsWith("GET /api/sync/changes") }
        val before = pulls()
        val looper = shadowOf(Looper.getMainLooper())
        // Three calls 2 s apart. Each call restarts the 3 s wait, so after 6 s there is still no
        // pull: the last call is only 2 s old.
        main.catalog.catalogChanged()
        looper.idleFor(Duration.ofSeconds(2))
        main.catalog.catalogChanged()
        looper.idleFor(Duration.ofSeconds(2))
        main.catalog.catalogChanged()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(before, pulls())
        // Two more seconds pass 3 s after the last call, so exactly one pull starts.
        looper.idleFor(Duration.ofSeconds(2))
        run.waitUntil("the delta sync") { pulls() > before && !main.syncManager.state.value.isSyncing }
        // Ten more seconds of main-looper time show that the earlier calls left no pull of their
        // own pending.
        looper.idleFor(Duration.ofSeconds(10))
        run.idle()
        assertEquals(before + 1, pulls())
    }
}
