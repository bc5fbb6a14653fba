package co.misaro.betterpos.ui

/** Runs a delta sync from the WebView without uploads, including the Part-B pull. */
internal class WebViewSyncAction(private val activity: MainActivity) {
    internal suspend fun perform() {
        // Unlike Sync Now, forceFullAuthoritative is left at its default here.
        activity.syncManager.performDeltaSync(includeUploads = false, includePartB = true)
    }
}
