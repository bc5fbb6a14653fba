package co.misaro.betterpos.ui

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * [Presentation] hosting a [WebView] that renders the BetterPOS customer
 * display URL onto the secondary screen.
 *
 * Kept `internal` since only [CustomerDisplayManager] constructs it.
 */
internal class CustomerDisplayPresentation(
    outerContext: Context,
    display: Display,
    private val url: String,
) : Presentation(outerContext, display) {

    /**
     * The customer-facing [WebView] instance. [CustomerDisplayManager]
     * holds onto this reference to call [WebView.evaluateJavascript] when
     * pushing state updates into it (see
     * [CustomerDisplayManager.pushState]).
     */
    var displayWebView: WebView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the Presentation's own context, so the page lays out with the secondary display's
        // metrics.
        val webView = WebView(context).apply {
            // JavaScript must be enabled for __bposCustomerDisplayPush to run.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            loadUrl(this@CustomerDisplayPresentation.url)
        }

        // Set only once onCreate runs inside show(); until then pushes find null and are dropped.
        displayWebView = webView
        setContentView(webView)
    }
}
