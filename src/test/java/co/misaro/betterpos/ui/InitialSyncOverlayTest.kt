/*
 * Follows the first-sync overlay shown after sign-in. The success test records every text the
 * counts line takes on its way to the done state, then checks that the overlay leaves about 1.5 s
 * later. The failure test stops the backend after the token exchange, checks the error title and
 * reason, restarts the server on the same port, and presses Retry and then Continue. Continue must
 * hide the overlay while the sync carries on behind it.
 */
package co.misaro.betterpos.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import co.misaro.betterpos.R
import java.text.NumberFormat
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class InitialSyncOverlayTest {
    private val run = AppRun()

    @After fun close() = run.close()

    /**
     * Formats the way the overlay is expected to: in the default locale, with grouping. For
     * example, 1234 becomes "1,234" in English.
     */
    private fun count(n: Int) = NumberFormat.getIntegerInstance().format(n)

    @Test
    fun `the overlay counts the products, then shows the done state and goes`() {
        val main = run.launchMain()
        // Every line the counts line shows.
        val counts = mutableListOf<String>()
        // Records every change, so the test can check the first, some middle and the last text.
        main.findViewById<TextView>(R.id.initialSyncCounts).doAfterTextChanged { counts += it.toString() }
        // Not waiting for the sync lets the overlay's progress be recorded as it happens.
        run.signIn(main, awaitSync = false)
        run.waitUntil("the done state") {
            run.text(main, R.id.initialSyncTitle) == run.app.getString(R.string.initial_sync_done)
        }
        val products = runBlocking { main.syncManager.localProductCount() }
        assertTrue(products > 0)
        // The sequence must start with the connecting text, include "n of n" products counted, and
        // end on the ready count.
        assertEquals(run.app.getString(R.string.initial_sync_connecting), counts.first())
        assertTrue(counts.toString(), counts.contains(run.app.getString(R.string.initial_sync_products_counted, count(products), count(products))))
        assertEquals(run.app.getString(R.string.initial_sync_ready_count, count(products)), counts.last())
        assertTrue(run.shown(main, R.id.initialSyncOverlay))
        // The done state stays visible and is gone within 1.5 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertFalse(run.shown(main, R.id.initialSyncOverlay))
    }

    @Test
    fun `a failed initial sync shows the reason, Retry runs it again, Continue hides the overlay`() {
        val main = run.launchMain()
        // The port is taken from the app's URL, so the backend can come back on the address the
        // app already uses.
        val port = run.url.substringAfterLast(':').toInt()
        run.signIn(main, awaitSync = false)
        // The server goes away right after the token exchange.
        run.waitUntil("the token") { run.token() != null }
        run.backend.stop()
        run.waitUntil("the failure") { run.shown(main, R.id.initialSyncRetry) }

        // The message shows the first 160 characters of the last error, trimmed.
        val reason = main.syncManager.state.value.lastError!!.take(160).trim()
        assertEquals(run.app.getString(R.string.initial_sync_failed_title), run.text(main, R.id.initialSyncTitle))
        assertEquals(run.app.getString(R.string.initial_sync_failed_generic, reason), run.text(main, R.id.initialSyncMessage))
        assertTrue(run.shown(main, R.id.initialSyncContinue))

        run.backend.start(port)
        // Retry resets the title and hides itself at once, before the new attempt finishes.
        main.findViewById<View>(R.id.initialSyncRetry).performClick()
        assertEquals(run.app.getString(R.string.initial_sync_title), run.text(main, R.id.initialSyncTitle))
        assertFalse(run.shown(main, R.id.initialSyncRetry))
        main.findViewById<View>(R.id.initialSyncContinue).performClick()
        assertFalse(run.shown(main, R.id.initialSyncOverlay))
        // The sync goes on behind the POS and leaves the screen alone.
        run.waitUntil("the initial sync") { runBlocking { run.app.serverConfigStore.isInitialSyncDone() } }
        run.waitUntil("the sync's end") { !main.syncManager.state.value.isSyncing }
        assertFalse(run.shown(main, R.id.initialSyncOverlay))
    }
}
