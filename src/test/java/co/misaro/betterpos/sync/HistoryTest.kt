package co.misaro.betterpos.sync

import co.misaro.betterpos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The order history download (HistoryDownloader through SyncManager's delta sync) into Room. */
@RunWith(AppTestRunner::class)
class HistoryTest {

    private fun SyncFixture.downloadHistory() {
        io { sync.performInitialSync() }
        // A manual full sync: the history pause is process-wide, like on a device, and an earlier test may have set it.
        io { sync.performDeltaSync(automatic = false, syncNow = true) }
    }

    @Test
    fun historyLandsAndAnOrderDeletedOnTheServerGoesAtTheIdReconciliation() = SyncFixture().use { f ->
        f.downloadHistory()
        // Store 1's orders of the last 30 days, with their lines.
        assertEquals(listOf(1L, 2L), f.ids("history_orders"))
        assertEquals(3, f.count("history_lines"))

        f.backend.deleteOrder(2)
        // The server refuses the saved cursor: the next run downloads the window again, and a
        // full download answers no deletions, so order 2 is still here after it...
        f.backend.refuseHistory(422, "The since value is not a server_version this server gave.")
        f.io { f.sync.performDeltaSync(automatic = false, syncNow = true) }
        f.backend.refuseHistory(null)
        f.io { f.sync.performDeltaSync(automatic = false, syncNow = true) }

        // ...until the id list the same run then asks for leaves it out.
        assertTrue(f.backend.requests().any { it.startsWith("GET /api/sync/orders") && "view=ids" in it })
        assertEquals(listOf(1L), f.ids("history_orders"))
        assertEquals(2, f.count("history_lines"))
        assertNull(f.sync.state.value.historyError)
    }

    @Test
    fun refusedHistoryKeepsTheDownloadedCopy() = SyncFixture().use { f ->
        f.downloadHistory()
        f.backend.refuseHistory(403)

        f.io { f.sync.performDeltaSync(automatic = false, syncNow = true) }

        assertEquals(listOf(1L, 2L), f.ids("history_orders"))
        assertNull(f.sync.state.value.historyError)
        // The refusal is remembered as this user's access.
        assertTrue(f.io { f.db.syncHistoryDao().find("history_access") }!!.lastSyncAt.contains("\"find\":false"))
    }

    @Test
    fun anIdsMemberThatIsNotAListIsNoIdList() {
        // An id list would delete every local order it leaves out; anything else must not be one.
        assertNull(HistoryFeed.page("""{"ids": null}""").ids)
        assertNull(HistoryFeed.page("""{"ids": {"1": 1}}""").ids)
        assertEquals(listOf(4L, 9L), HistoryFeed.page("""{"ids": [4, 9]}""").ids)
    }
}
