package co.misaro.betterpos.ui

import android.view.View
import android.webkit.WebResourceResponse
import co.misaro.betterpos.R
import co.misaro.betterpos.stubs.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner

/**
 * The page's GETs, as the WebView hands them to MainActivity's client, answered by its PosOfflineInterceptor
 * from Room filled by the sync that follows the sign-in against the stub backend.
 */
@RunWith(AppTestRunner::class)
class PosOfflineInterceptorTest {
    private lateinit var run: AppRun

    @After
    fun close() = run.close()

    @Test
    fun `offline the catalog routes answer from Room, online they go to the network`() {
        // Batch expiry on: online, the server's answers carry batches, so nothing is answered locally.
        run = AppRun(StubBackend.defaultSeed().replace("\"ns_pos_batch_expiry_enabled\": false", "\"ns_pos_batch_expiry_enabled\": true"))
        val main = run.signedIn()
        run.online(false)
        val categories = run.json(main, "/api/categories/pos").getJSONArray("categories")
        assertEquals(listOf("Beverages", "Groceries"), List(categories.length()) { categories.getJSONObject(it).getString("name") }.sorted())
        assertEquals("Snacks", run.json(main, "/api/categories/pos/1").getJSONArray("categories").getJSONObject(0).getString("name"))

        val found = run.json(main, "/api/products/search/using-barcode/8901000000011")
        assertEquals("Basmati Rice 5kg", found.getJSONObject("product").getString("name"))
        assertEquals(1, found.getJSONObject("unitQuantity").getInt("id"))
        assertEquals(403, run.answer(main, "/api/products/search/using-barcode/8901000000059")!!.first)
        assertEquals(404, run.answer(main, "/api/products/search/using-barcode/0000000")!!.first)

        val edit = run.json(main, "/api/quick-product/1/edit?with_form=1")
        assertEquals("RICE-5", edit.getJSONObject("product").getString("sku"))
        assertTrue(edit.getJSONObject("form").getJSONArray("units").length() > 0)
        assertEquals(3, run.json(main, "/api/quick-product/form-data").getJSONArray("categories").length())
        val sizes = JSONArray(run.answer(main, "/api/products/5/units/quantities")!!.second)
        assertEquals(listOf(5, 6), List(sizes.length()) { sizes.getJSONObject(it).getInt("id") })
        val taxes = run.json(main, "/api/taxes/groups/1").getJSONArray("taxes")
        assertEquals(listOf(1, 2), List(taxes.length()) { taxes.getJSONObject(it).getInt("tax_id") })
        val image = run.get(main, "/storage/products/rice.png")!!
        assertEquals("image/png", image.mimeType)
        assertTrue(image.data.readBytes().isNotEmpty())

        run.online(true)
        for (path in listOf(
            "/api/categories/pos", "/api/products/search/using-barcode/8901000000011", "/api/quick-product/1/edit",
            "/api/quick-product/form-data", "/api/products/5/units/quantities", "/api/taxes/groups/1",
        )) assertNull(path, run.get(main, path))
    }

    @Test
    fun `a barcode with a plus sign is looked up as it is`() {
        run = AppRun()
        val main = run.signedIn()
        run.online(false)
        val found = run.json(main, "/api/products/search/using-barcode/JUICE%2B1L")
        assertEquals("Orange Juice 1L", found.getJSONObject("product").getString("name"))
    }

    @Test
    fun `offline history find, options, order, products and payments answer for a downloaded order`() {
        run = AppRun()
        val main = run.signedIn()
        // The cashier taps the status pill: a delta sync, which downloads the order history.
        main.findViewById<View>(R.id.syncStatusButton).performClick()
        run.waitUntil("the history download") { run.backend.requests().any { it.startsWith("GET /api/sync/orders") } }
        run.waitUntil("the sync's end") { !main.syncManager.state.value.isSyncing }
        run.online(false)

        val code = run.backend.orders().first { (it["id"] as Number).toLong() == 1L }["code"]
        val found = run.json(main, "/api/pos/orders/find?status=paid&mode=order&search=$code")
        assertEquals(1, found.getJSONArray("data").getJSONObject(0).getInt("id"))
        assertEquals(1, found.getJSONObject("counts").getInt("paid"))
        assertEquals(0, found.getJSONObject("counts").getInt("hold"))
        assertTrue(run.json(main, "/api/pos/orders/find/options").has("today"))

        assertEquals("Asha Rao", run.json(main, "/api/orders/1").getJSONObject("customer").getString("name"))
        assertEquals(2, JSONArray(run.answer(main, "/api/orders/1/products")!!.second).length())
        assertEquals(770, JSONArray(run.answer(main, "/api/orders/1/payments")!!.second).getJSONObject(0).getInt("value"))
        assertEquals(404, run.answer(main, "/api/orders/999")!!.first)
        // The page's lookup kinds answer the same through AndroidCatalog.
        assertEquals(404, JSONObject(main.catalog.lookup("history-order", """{"id":999}""", false)!!).getInt("status"))

        run.online(true)
        assertNull(run.get(main, "/api/orders/1"))
    }
}

/** The app launched, admin signed in on the POS page and the initial sync done. */
internal fun AppRun.signedIn(): MainActivity = launchMain().also { signIn(it) }

/** The page's GET of [path] (not a main frame), as the WebView hands it to MainActivity's client. */
internal fun AppRun.get(main: MainActivity, path: String): WebResourceResponse? =
    main.webView.shadow.webViewClient.shouldInterceptRequest(main.webView, request(path, mainFrame = false))

/** Status and body of the local answer, or null when the request goes to the network. */
internal fun AppRun.answer(main: MainActivity, path: String): Pair<Int, String>? =
    get(main, path)?.let { it.statusCode to it.data.readBytes().toString(Charsets.UTF_8) }

internal fun AppRun.json(main: MainActivity, path: String) = JSONObject(answer(main, path)!!.second)

/** AndroidCatalog as MainActivity registered it. */
internal val MainActivity.catalog get() = webView.shadow.getJavascriptInterface("AndroidCatalog") as CatalogBridge
