/*
 * Runs a full sync against the stub backend, changes the server side, then checks what a delta
 * sync and the periodic worker bring into Room. The first test covers a changed, a deleted and an
 * untouched product. The second covers one run with a valid token and one after the server revokes
 * it.
 */
package co.misaro.betterpos.sync

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import co.misaro.betterpos.AppTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** SyncManager.performDeltaSync and PeriodicSyncWorker against the stub backend. */
@RunWith(AppTestRunner::class)
class DeltaSyncTest {

    @Test
    fun deltaSyncBringsJustWhatChanged() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        // Product 3 is renamed and repriced on the server, and product 4 is removed.
        f.backend.changeProduct(3, mapOf("name" to "Sunflower Oil 1L Refill", "sale_price" to 175))
        f.backend.deleteProduct(4)
        // A local mark on a product the server did not change: a delta leaves that row alone.
        f.io { f.db.productDao().upsertAll(listOf(f.db.productDao().findById(7, 1)!!.copy(name = "local mark"))) }

        f.io { f.sync.performDeltaSync(automatic = false) }

        f.io {
            assertEquals("Sunflower Oil 1L Refill", f.db.productDao().findById(3, 1)?.name)
            // The new sale price lands on product 3's unit row as 175.0.
            assertEquals(175.0, f.db.productUnitQuantityDao().findByIds(listOf(3), 1).single().salePrice, 0.001)
            assertNull(f.db.productDao().findById(4, 1))
            assertEquals("local mark", f.db.productDao().findById(7, 1)?.name)
        }
        assertEquals(11, f.count("products"))
        assertNull(f.sync.state.value.lastError)
    }

    @Test
    fun periodicWorkerSyncsWithTheStoredTokenAndReportsAnExpiredOne() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        f.backend.changeProduct(5, mapOf("name" to "Cola 500ml (new)"))
        // The worker gets the real app, so it uses the token the initial sync left stored.
        val worker = TestListenableWorkerBuilder<PeriodicSyncWorker>(f.app).build()

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals("Cola 500ml (new)", f.io { f.db.productDao().findById(5, 1)?.name })
        assertFalse(f.sync.state.value.authExpired)

        // The server ends the app's session: the next run reports it and asks to be retried.
        f.backend.revokeTokens()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<PeriodicSyncWorker>(f.app).build().doWork() })
        // The expired session is also published on SyncManager's state.
        assertTrue(f.sync.state.value.authExpired)
    }
}
