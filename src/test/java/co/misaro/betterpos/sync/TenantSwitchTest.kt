package co.misaro.betterpos.sync

import co.misaro.betterpos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J26: a token for another company or store (SyncManager.ensureTenantConsistency, as the token exchange calls it). */
@RunWith(AppTestRunner::class)
class TenantSwitchTest {

    @Test
    fun anotherStoreClearsTheLocalDataWhenNothingIsPending() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }

        f.io { f.sync.ensureTenantConsistency(1L, 2L) }

        assertEquals(0, f.count("products"))
        assertEquals(0, f.count("customers"))
        assertFalse(f.io { f.sync.isCatalogReady() })
        // The new store gets its own initial download.
        assertFalse(f.io { f.app.serverConfigStore.isInitialSyncDone() })
        assertEquals(2L, f.io { f.app.serverConfigStore.getStoreId() })
    }

    @Test
    fun anotherCompanyIsBlockedWhileASaleWaits() = SyncFixture().use { f ->
        f.io { f.sync.performInitialSync() }
        f.io { f.sync.recordOfflineSale(SyncFixture.salePayload("0f8e1a52-8d1c-4f2a-9b7e-3c5d6e7f8a90", 1L, Triple(1L, 1L, 650.0))) }

        assertThrows(SyncManager.TenantSwitchBlockedException::class.java) {
            f.io { f.sync.ensureTenantConsistency(2L, 5L) }
        }

        assertEquals(12, f.count("products"))
        assertEquals(1, f.count("sales"))
        assertTrue(f.io { f.app.serverConfigStore.isTenantSwitchPending() })
        assertEquals(1L, f.io { f.app.serverConfigStore.getCompanyId() })
    }
}
