/*
 * Runs fetchHistoryPage on Dispatchers.IO, so the network read and decode stay off the caller's
 * dispatcher.
 */
package co.misaro.betterpos.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads one order-history page on [Dispatchers.IO]. */
internal suspend fun SyncManager.downloadHistoryPage(
    since: String?,
    afterId: Long,
    pageSize: Int,
    askContext: Boolean
): HistoryPage = withContext(Dispatchers.IO) {
    // Arguments pass through unchanged, and fetchHistoryPage turns askContext true into
    // fullProofs=1 and false into null.
    fetchHistoryPage(since, afterId, pageSize, askContext)
}
