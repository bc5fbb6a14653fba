package co.misaro.betterpos.sync

import androidx.datastore.preferences.core.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.work.WorkManager
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.data.prefs.dataStore
import co.misaro.betterpos.data.remote.RetrofitClient
import co.misaro.betterpos.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * The app signed in as the stub's admin against a fresh stub backend, with SyncManager built the way
 * MainActivity and PeriodicSyncWorker build it. Room and the stored settings are emptied first:
 * they outlive a test in this JVM.
 */
class SyncFixture(seed: String = StubBackend.defaultSeed()) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as BetterPosApplication
    val backend = StubBackend(seed)
    val url = backend.start(0)
    val db get() = app.database

    init {
        // The periodic sync the Application enqueues is WorkManager's to run; the tests run it themselves.
        WorkManager.getInstance(app).cancelUniqueWork(PeriodicSyncWorker.UNIQUE_WORK_NAME).result.get()
        // SyncManager's state and catalog back-off are process-wide: each test starts them fresh.
        @Suppress("UNCHECKED_CAST")
        (shared("sharedState") as MutableStateFlow<SyncState>).value = SyncState()
        (shared("catalogRetry") as CatalogRetryPolicy).onSuccess()
        io {
            app.database.clearAllTables()
            app.dataStore.edit { it.clear() }
            app.serverConfigStore.setServerUrl(url)
        }
        app.secureTokenStore.setToken(backend.issueToken("admin"))
    }

    val sync = SyncManager(
        api = RetrofitClient.create(url, app.secureTokenStore),
        db = app.database,
        serverConfigStore = app.serverConfigStore,
        filesDir = app.filesDir,
    )

    init {
        // What MainActivity does after the token exchange names the company and store.
        io { sync.ensureTenantConsistency(1L, 1L) }
    }

    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    fun count(table: String, where: String = "1"): Int = io {
        db.query(SimpleSQLiteQuery("SELECT COUNT(*) FROM $table WHERE $where")).use { it.moveToFirst(); it.getInt(0) }
    }

    fun ids(table: String): List<Long> = io {
        db.query(SimpleSQLiteQuery("SELECT id FROM $table ORDER BY id")).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
    }

    override fun close() {
        backend.stop()
        io { app.dataStore.edit { it.clear() } }
    }

    private fun shared(name: String): Any = SyncManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)!!

    companion object {
        /** The default seed changed by [change]. */
        fun seed(change: JSONObject.() -> Unit): String = JSONObject(StubBackend.defaultSeed()).apply(change).toString()

        /** What the web POS hands AndroidOfflineCheckout.queueSale: the sale and its order body. */
        fun salePayload(uuid: String, registerId: Long?, vararg lines: Triple<Long, Long, Double>): String {
            val products = JSONArray()
            var total = 0.0
            for ((productId, unitQuantityId, price) in lines) {
                total += price
                products.put(JSONObject().put("product_id", productId).put("unit_quantity_id", unitQuantityId)
                    .put("quantity", 1).put("unit_price", price).put("total_price", price))
            }
            val payments = JSONArray().put(JSONObject().put("identifier", "cash-payment").put("value", total))
            val sale = JSONObject().put("uuid", uuid).put("customer_id", 1).put("type", JSONObject().put("identifier", "takeaway"))
                .put("discount_type", "flat").put("discount_percentage", 0).put("subtotal", total).put("shipping", 0)
                .put("register_id", registerId ?: JSONObject.NULL).put("total", total).put("payment_status", "paid")
                .put("products", products).put("payments", payments)
            return JSONObject(sale.toString()).put("order_body", sale).put("created_at", "2026-01-02 10:00:00").toString()
        }
    }
}
