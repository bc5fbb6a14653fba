/*
 * Tests that SyncManager.performInitialSync fills Room from the stub backend, picks a paged
 * catalog download up where a failure stopped it, and caches gallery images whose folder name has
 * a dot in it. Each test builds a SyncFixture, which starts a fresh stub server, empties Room and
 * the stored settings, and signs in as the admin; `use` closes it afterwards. f.io runs each
 * suspend DAO or sync call blocking on Dispatchers.IO. Where a test needs other data,
 * SyncFixture.seed changes the default seed before the backend starts.
 */
package co.misaro.betterpos.sync

import co.misaro.betterpos.AppTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** SyncManager.performInitialSync against the stub backend. */
@RunWith(AppTestRunner::class)
class InitialSyncTest {

    @Test
    fun initialSyncFillsRoomFromTheServer() = SyncFixture().use { f ->
        assertEquals(true, f.io { f.sync.performInitialSync() })

        val tables = listOf("products", "product_unit_quantities", "categories", "taxes", "tax_groups", "units",
            "customers", "suppliers", "users", "cached_images")
        // The expected counts follow the order of `tables` and match the default seed, for example
        // 12 products carrying 14 unit quantities.
        assertEquals(listOf(12, 14, 3, 4, 2, 4, 3, 2, 3, 6), tables.map { f.count(it) })
        assertEquals("Rs", f.io { f.db.storeSettingDao().get("ns_currency_symbol")?.value })
        // Only checks that the quick product form setting was stored at all, not what it holds.
        assertTrue(f.io { f.db.storeSettingDao().get(SyncManager.QUICK_PRODUCT_FORM) } != null)
        assertTrue(f.io { f.app.serverConfigStore.isInitialSyncDone() })
        // The cached images are on disk under the paths the offline interceptor looks up.
        val image = f.io { f.db.cachedImageDao().findByPath("/storage/products/rice.png") }!!
        // A row alone is not enough: the file it names must exist and hold bytes.
        assertTrue(java.io.File(image.localFile).length() > 0)
    }

    @Test
    fun aFailurePartWayResumesWhereItStopped() = SyncFixture(SyncFixture.seed {
        // 512 products: the catalog comes in two pages of at most 500.
        val products = getJSONArray("products")
        // Adding 500 products to the seed's 12 gives 512. With pages of at most 500, the first
        // page ends at id 500 and the second holds ids 501 to 512.
        for (id in 13L..512L) {
            // Using id + 2 keeps each new unit quantity id above 14, the number the default seed
            // holds.
            products.put(JSONObject().put("id", id).put("name", "Item $id").put("category_id", 1)
                .put("unit_quantities", org.json.JSONArray().put(JSONObject().put("id", id + 2).put("unit_id", 1).put("sale_price", 10).put("quantity", 1))))
        }
    }).use { f ->
        // A product of the second page can't be read: the download stops after the first page.
        f.backend.changeProduct(510, mapOf("name" to null))
        // Product 510 is on the second page, so the run fails after storing the first page's 500
        // rows and leaves the initial sync not done.
        assertEquals(false, f.io { f.sync.performInitialSync() })
        assertEquals(500, f.count("products"))
        assertTrue(f.io { f.sync.isCatalogDownloadInterrupted() })
        assertFalse(f.io { f.app.serverConfigStore.isInitialSyncDone() })

        // With the name restored, the next run can read the second page.
        f.backend.changeProduct(510, mapOf("name" to "Item 510"))
        assertEquals(true, f.io { f.sync.performInitialSync() })
        assertEquals(512, f.count("products"))
        assertTrue(f.io { f.app.serverConfigStore.isInitialSyncDone() })
        // The second run asked only for the products after the first page.
        val catalog = f.backend.requests().filter { it.startsWith("GET /api/sync/changes") }
        // The first run asks for after_id=0, then after_id=500 and fails there. The second run
        // starts again at after_id=500 rather than at 0, which gives three requests in all.
        assertEquals(listOf("after_id=0", "after_id=500", "after_id=500"), catalog.map { Regex("after_id=\\d+").find(it)!!.value })
    }

    @Test
    fun anImageUnderADottedFolderIsCached() = SyncFixture(SyncFixture.seed {
        getJSONArray("products").getJSONObject(1).put("galleries", org.json.JSONArray().put(JSONObject().put("path", "storage/v1.2/ab")))
    }).use { f ->
        f.io { f.sync.performInitialSync() }

        val image = f.io { f.db.cachedImageDao().findByPath("/storage/v1.2/ab") }!!
        assertTrue(java.io.File(image.localFile).length() > 0)
    }
}
