/*
 * Checks MainActivity's sync status pill through AppRun after signing in. The dot colour is
 * compared with the status colours while the network goes off and on, while the backend is stopped
 * and restarted on its old port, and after its tokens are revoked. Taps on the pill are manual
 * syncs, counted through the GET /api/sync/changes lines in the backend's request log.
 */
package co.misaro.betterpos.ui

import android.view.View
import co.misaro.betterpos.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SyncStatusPillTest {
    private val run = AppRun()

    @After fun close() = run.close()

    @Test
    fun `the pill follows online, offline, syncing and session expired, and a tap is a manual sync`() {
        val main = run.launchMain()
        run.signIn(main)
        val pill = main.findViewById<View>(R.id.syncStatusButton)
        // Polls syncManager's state, since each sync ends some time after whatever started it.
        fun syncEnded() = run.waitUntil("the sync's end") { !main.syncManager.state.value.isSyncing }
        fun pulls() = run.backend.requests().count { it.startsWith("GET /api/sync/changes") }
        assertEquals(run.colour(R.color.status_online), run.dotColour(main))
        run.online(false)
        assertEquals(run.colour(R.color.status_offline), run.dotColour(main))
        run.online(true)
        syncEnded()
        assertEquals(run.colour(R.color.status_online), run.dotColour(main))

        // A tap while the server is away: syncing, then the failure holds automatic pulls back.
        val port = run.url.substringAfterLast(':').toInt()
        // The port is kept so the backend can come back at the same address the app already uses.
        run.backend.stop()
        pill.performClick()
        // Right after the tap the dot shows syncing, before the failing request has ended.
        assertEquals(run.colour(R.color.status_syncing), run.dotColour(main))
        syncEnded()
        assertTrue(main.syncManager.state.value.lastError != null)
        // A tap is a manual sync: it pulls all the same.
        run.backend.start(port)
        // A rising count shows the tap pulled even though the previous sync had failed.
        val before = pulls()
        pill.performClick()
        syncEnded()
        assertTrue(pulls() > before)
        assertNull(main.syncManager.state.value.lastError)

        // The server ends the app's session.
        run.backend.revokeTokens()
        // After revocation the sync's requests are refused with 401, and the dot turns offline
        // rather than staying online.
        pill.performClick()
        syncEnded()
        assertEquals(run.colour(R.color.status_offline), run.dotColour(main))
        pill.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(run.app.getString(R.string.sync_status_auth_expired)))
    }
}
