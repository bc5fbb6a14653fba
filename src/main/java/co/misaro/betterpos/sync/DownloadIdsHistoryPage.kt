package co.misaro.betterpos.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One ids-view page, on [Dispatchers.IO] like the full pass. */
internal suspend fun SyncManager.downloadIdsHistoryPage(): HistoryPage = withContext(Dispatchers.IO) {
    // Every filter goes out as null; only the ids view is asked.
    fetchIdsHistoryPage()
}
