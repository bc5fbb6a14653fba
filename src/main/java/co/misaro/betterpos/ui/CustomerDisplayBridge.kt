package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge exposed to the hosted POS web page so web code can
 * drive the secondary display.
 *
 *  - [isSecondaryDisplayAvailable] — preflight check before enabling a
 *    "Show customer display" button.
 *  - [showCustomerDisplay] — programmatically present the URL on the
 *    secondary screen.
 *  - [hideCustomerDisplay] — dismiss the Presentation.
 *  - [updateCustomerDisplay] — push a JSON state payload (cart, basket
 *    review, payment amount/status) into the customer-facing WebView
 *    that's already loaded by the Presentation.
 *
 * All methods run on a JavaScriptInterface binder thread. [manager]
 * dispatches Presentation show/hide operations onto the UI thread
 * itself, so [CustomerDisplayPresentation] creation always happens on
 * the main thread.
 */
class CustomerDisplayBridge(
    private val manager: CustomerDisplayManager,
) {

    /**
     * Runs on the bridge thread and queries DisplayManager directly, without going through the
     * main thread.
     */
    @JavascriptInterface
    fun isSecondaryDisplayAvailable(): Boolean = manager.isSecondaryDisplayAvailable()

    /**
     * @param preferredDisplayId `CustomerDisplayManager.AUTO_DETECT` (-1)
     *   means "scan for a secondary display". Anything else is tried by ID
     *   first, falling back to auto-detect only if it's no longer valid.
     */
    @JavascriptInterface
    fun showCustomerDisplay(url: String, preferredDisplayId: Int): Boolean =
        manager.showCustomerDisplay(url, preferredDisplayId)

    /**
     * Blocks the calling bridge thread for up to five seconds while the dismiss runs on the main
     * thread.
     */
    @JavascriptInterface
    fun hideCustomerDisplay() = manager.hideCustomerDisplay()

    /**
     * Returns at once; bursts of updates are coalesced, so only the newest payload may reach the
     * display.
     */
    @JavascriptInterface
    fun updateCustomerDisplay(stateJson: String) = manager.pushState(stateJson)

    /** Display API diagnostics as JSON (see [CustomerDisplayManager.getDiagnostics]). */
    @JavascriptInterface
    fun getDiagnostics(): String = manager.getDiagnostics()
}
