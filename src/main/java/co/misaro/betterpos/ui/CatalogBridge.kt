package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface

class CatalogBridge(
    private val interceptor: PosOfflineInterceptor,
    private val isServerPage: () -> Boolean,
    /** Receives the freshly pulled stock rows so displayed counts update live. */
    private val onStockRows: (rowsJson: String) -> Unit = {},
    private val onCatalogChanged: () -> Unit,
) {
    @JavascriptInterface
    fun applyStock(rowsJson: String?) {
        // Checked on every call, so calls from any other page are dropped.
        if (!isServerPage()) return
        // Defense in depth: reject absurd blobs before handing them to the host.
        if (rowsJson.isNullOrBlank() || rowsJson.length > MAX_ROWS_JSON) return
        onStockRows(rowsJson)
    }

    // The page's JavaScript blocks on this call until the interceptor returns.
    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun search(term: String?, limit: Int): String? {
        if (!isServerPage()) return null
        // A null term searches with an empty string.
        return interceptor.searchProducts(term.orEmpty(), limit)
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun lookup(kind: String?, args: String?, evenOnline: Boolean): String? {
        // A null kind returns null without reaching the interceptor.
        if (!isServerPage() || kind == null) return null
        return interceptor.lookup(kind, args, evenOnline)
    }

    @JavascriptInterface
    fun catalogChanged() {
        if (isServerPage()) onCatalogChanged()
    }

    private companion object {
        // Cap at 2M chars so a runaway/compromised page cannot make the host
        // parse and persist an unbounded blob.
        const val MAX_ROWS_JSON = 2_000_000
    }
}
