package co.misaro.betterpos.sync

/** One history page fetched and decoded. */
internal suspend fun SyncManager.fetchHistoryPage(
    since: String?,
    afterId: Long,
    pageSize: Int,
    askContext: Boolean
): HistoryPage = readHistory(
    api.getOrderHistoryRaw(
        since = since,
        afterId = afterId,
        max = pageSize,
        fullProofs = if (askContext) 1 else null,
        view = null
    )
)
