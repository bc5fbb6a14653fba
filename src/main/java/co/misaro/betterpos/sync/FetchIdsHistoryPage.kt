package co.misaro.betterpos.sync

/** One ids-view page fetched and decoded. */
internal suspend fun SyncManager.fetchIdsHistoryPage(): HistoryPage =
    readHistory(api.getOrderHistoryRaw(since = null, afterId = null, max = null, fullProofs = null, view = "ids"))
