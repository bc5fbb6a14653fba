package co.misaro.betterpos.ui

/** Runs a delta sync from the WebView, including the order-history pull. */
internal class WebViewSyncAction(private val activity: MainActivity) {
    internal suspend fun perform() {
        // Unlike Sync Now, syncNow is left at its default here.
        activity.syncManager.performDeltaSync(quick = false)
    }
}
