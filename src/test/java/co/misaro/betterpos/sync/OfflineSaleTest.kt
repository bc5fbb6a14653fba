/*
 * Tests sales queued through the AndroidOfflineCheckout bridge. The first test runs the whole app
 * with registers enabled. It queues a sale from a separate thread, as the page's calls come, and
 * asks for the waiting count, which starts the upload. It then checks that the server's order and
 * the local sale agree. The other two tests use SyncFixture alone: a sale without a register is
 * refused before anything is stored, and a sale the server refuses is retried after a wait that
 * grows with each try.
 */
package co.misaro.betterpos.sync

import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.ui.AppRun
import co.misaro.betterpos.ui.OfflineCheckoutBridge
import co.misaro.betterpos.ui.shadow
import co.misaro.betterpos.ui.signedIn
import co.misaro.betterpos.ui.webView
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** A sale queued through AndroidOfflineCheckout, as MainActivity registers it, is uploaded by the next sync. */
@RunWith(AppTestRunner::class)
class OfflineSaleTest {

    @Test
    fun aQueuedSaleIsUploadedByTheSyncThePageAsksFor() {
        val run = AppRun(SyncFixture.seed { getJSONObject("settings").put("ns_pos_registers_enabled", true) })
        try {
            val main = run.signedIn()
            val checkout = main.webView.shadow.getJavascriptInterface("AndroidOfflineCheckout") as OfflineCheckoutBridge
            val uuid = "6b1f2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"
            var reply = ""
            // Starting values that no successful call returns, so an assertion fails if the thread
            // never set them.
            var waiting = -1
            // The page calls the bridge from the WebView's own thread: the sale, then the count it shows.
            thread { reply = checkout.queueSale(SyncFixture.salePayload(uuid, 1L, Triple(1L, 1L, 650.0), Triple(5L, 5L, 40.0))) }.join()
            assertEquals(uuid, JSONObject(reply).getString("uuid"))
            thread { waiting = checkout.salesWaiting(1L) }.join()
            assertEquals(1, waiting)

            // "Sales waiting" starts the upload.
            run.waitUntil("the upload") { run.backend.orders().any { it["uuid"] == uuid } && run.quiet() }
            val order = run.backend.orders().single { it["uuid"] == uuid }
            // The order lists its product ids in the same order as the sale's lines.
            assertEquals(listOf(1L, 5L), (order["products"] as List<*>).map { ((it as Map<*, *>)["product_id"] as Number).toLong() })
            val sale = runBlocking(Dispatchers.IO) { run.app.database.saleDao().findByStatus("synced", 1L) }.single()
            // The local sale, now marked synced, records the id the server gave the order.
            assertEquals((order["id"] as Number).toLong(), sale.serverId)
            assertEquals(0, main.syncManager.state.value.pendingUploadCount)
        } finally {
            run.close()
        }
    }

    @Test
    fun aSaleWithoutARegisterIsRefusedAndNothingIsStored() = SyncFixture(SyncFixture.seed {
        getJSONObject("settings").put("ns_pos_registers_enabled", true)
    }).use { f ->
        f.io { f.sync.performInitialSync() }
        // The bridge is built directly over the fixture's SyncManager, with an empty trailing
        // lambda.
        val bridge = OfflineCheckoutBridge(f.sync) {}

        // A null register id becomes JSON null in the payload, which is refused because the seed
        // turns registers on.
        val reply = JSONObject(bridge.queueSale(SyncFixture.salePayload("7c2a3b4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d", null, Triple(1L, 1L, 650.0))))

        assertEquals("error", reply.getString("status"))
        assertEquals("REGISTER_REQUIRED", reply.getString("code"))
        // The refusal leaves nothing behind in the sale, item or queue tables.
        assertEquals(listOf(0, 0, 0), listOf("sales", "sale_items", "pending_sync_queue").map { f.count(it) })
    }

    @Test
    fun aSaleTheServerRefusesWaitsLongerAfterEachTry() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        // Product 99 is not on the server: the upload is refused.
        f.io { f.sync.recordOfflineSale(SyncFixture.salePayload("8d3b4c5e-6f7a-4b8c-9d0e-1f2a3b4c5d6e", 1L, Triple(99L, 99L, 10.0))) }
        // Reads the single failed queue row and gives its retry count with its wait in
        // milliseconds (nextRetryAtMs minus syncTime).
        fun waits() = f.io { f.db.pendingSyncQueueDao().findByStatus("failed") }.single().let { it.retryCount to it.nextRetryAtMs - it.syncTime!! }

        f.io { f.sync.performDeltaSync(automatic = false) }
        // After the first refusal: one try and a wait of 60 000 ms.
        assertEquals(1 to 60_000L, waits())
        // The wait is over.
        f.io { f.db.openHelper.writableDatabase.execSQL("UPDATE pending_sync_queue SET nextRetryAtMs = 0") }
        f.io { f.sync.performDeltaSync(automatic = false) }
        // After the second refusal: two tries and a wait of 300 000 ms, five times the first.
        assertEquals(2 to 300_000L, waits())
    }
}
