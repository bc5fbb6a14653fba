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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** After a sign-out, a user of another store (the stub's harbour, store 2) signs in; the token exchange meets the switch. */
@RunWith(AppTestRunner::class)
class TenantSwitchTest {
    private val run = AppRun()

    @After fun close() = run.close()

    private fun storeId() = runBlocking { run.app.serverConfigStore.getStoreId() }

    @Test
    fun anotherStoreClearsTheKeptCatalogWhenNothingIsPending() {
        val main = run.signedIn()
        run.pageLoaded(main, "/sign-in")
        run.waitUntil("the sign-out's clear") { run.token() == null && run.quiet() }
        val before = run.backend.requests().size

        run.signIn(main, "harbour")

        assertEquals(2L, storeId())
        // The catalog the sign-out kept was store 1's: the new store downloads all of it again.
        assertTrue(run.backend.requests().drop(before).any { it.startsWith("GET /api/sync/changes") && "since=" !in it })
        assertEquals(12, runBlocking(Dispatchers.IO) { run.app.database.productDao().count(1L) })
    }

    @Test
    fun anotherStoreIsBlockedWhileASaleWaits() {
        val main = run.signedIn()
        val checkout = main.webView.shadow.getJavascriptInterface("AndroidOfflineCheckout") as OfflineCheckoutBridge
        thread { checkout.queueSale(SyncFixture.salePayload("0f8e1a52-8d1c-4f2a-9b7e-3c5d6e7f8a90", 1L, Triple(1L, 1L, 650.0))) }.join()
        run.pageLoaded(main, "/sign-in")
        // The sign-out's clear waits for the sale's upload; the admin's token stays meanwhile.
        run.waitUntil("the deferred clear") { runBlocking { run.app.serverConfigStore.isPendingLogoutClear() } }
        val token = run.token()

        run.signIn(main, "harbour", awaitSync = false)
        run.waitUntil("the blocked switch") { runBlocking { run.app.serverConfigStore.isTenantSwitchPending() } && run.quiet() }

        assertEquals(1L, storeId())
        assertEquals(token, run.token())
        assertEquals(1, runBlocking(Dispatchers.IO) { run.app.database.saleDao().countNotSyncedForRegister(1L, 1L) })
    }
}
