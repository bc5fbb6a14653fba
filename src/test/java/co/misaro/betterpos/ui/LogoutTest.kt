/*
 * Covers the clearing of a tenant's local data when the page returns to sign-in. With nothing
 * pending, the token, the company id, the initial-sync flag and company 1's customers are all
 * removed. With an offline sale queued, a warning shows the pending count and the token stays. The
 * clear runs only after a later sync has uploaded the sale, and it then resets the pending-clear
 * flag.
 */
package co.misaro.betterpos.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.misaro.betterpos.R
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class LogoutTest {
    private val run = AppRun()

    @After fun close() = run.close()

    @Test
    fun `back on the sign-in page with nothing pending, the token and the tenant's local data are cleared`() {
        val main = run.launchMain()
        run.signIn(main)
        // Company 1 must have synced customers first, so that their removal afterwards is
        // meaningful.
        assertTrue(runBlocking { run.app.database.customerDao().count(1L) } > 0)

        // Loading the sign-in page is what starts the clear.
        run.pageLoaded(main, "/sign-in")
        run.waitUntil("the clear") { run.token() == null && run.quiet() }
        runBlocking {
            assertNull(run.app.serverConfigStore.getCompanyId())
            assertFalse(run.app.serverConfigStore.isInitialSyncDone())
            assertEquals(0, run.app.database.customerDao().count(1L))
        }
    }

    @Test
    fun `with a sale pending, a warning shows its count and the clear waits for the upload`() {
        val main = run.launchMain()
        run.signIn(main)
        // Taken from the WebView's registered interfaces, exactly as the page would reach it.
        val checkout = main.webView.shadow.getJavascriptInterface("AndroidOfflineCheckout") as OfflineCheckoutBridge
        var queued = ""
        // The page calls the bridge from the WebView's own thread.
        thread { queued = checkout.queueSale(SALE) }.join()
        // The bridge's JSON reply is also the failure message.
        assertTrue(queued, queued.contains("\"success\""))

        run.pageLoaded(main, "/sign-in")
        run.waitUntil("the warning") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            run.app.getString(R.string.pending_sales_logout_message, 1),
            warning.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // While a sale is pending, the token is kept.
        assertNotNull(run.token())

        // The next sync uploads the sale, then the held-back clear runs.
        main.findViewById<View>(R.id.syncStatusButton).performClick()
        run.waitUntil("the deferred clear") { run.token() == null && run.quiet() }
        // The uploaded order carries the same uuid as SALE.
        assertTrue(run.backend.orders().any { it["uuid"] == "0b6c5a0e-2c61-4f4e-9d3a-6a1f0e2b7c11" })
        assertFalse(runBlocking { run.app.serverConfigStore.isPendingLogoutClear() })
    }

    /**
     * One line of product 1 with unit quantity 1: 1 × 650 = 650 subtotal, no discount or shipping,
     * total 650, paid 650 in cash.
     */
    private companion object {
        /** A cash sale of one 5 kg rice bag as the POS page hands it over. */
        const val SALE = """{"customer_id":null,"type":{"identifier":"takeaway","label":"Take away"},
            "discount_type":"percentage","discount_percentage":0,"subtotal":650,"shipping":0,"register_id":null,
            "uuid":"0b6c5a0e-2c61-4f4e-9d3a-6a1f0e2b7c11","payments":[{"identifier":"cash-payment","value":650}],
            "total":650,"payment_status":"paid",
            "products":[{"product_id":1,"quantity":1,"unit_price":650,"unit_quantity_id":1,"total_price":650}]}"""
    }
}
