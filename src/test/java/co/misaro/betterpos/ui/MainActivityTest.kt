/*
 * Tests MainActivity's WebView host. It checks the first URL, the eight registered JavaScript
 * bridges, and the one-time sign-out after an installed update. It checks how load errors and HTTP
 * statuses map to the connection overlay and its Retry button. It covers the cookie-to-token
 * exchange that starts the initial sync. Finally, it covers the cached POS page served offline and
 * kept unchanged when a later capture is redirected.
 */
package co.misaro.betterpos.ui

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.Button
import co.misaro.betterpos.BuildConfig
import co.misaro.betterpos.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val run = AppRun()

    @After fun close() = run.close()

    @Test
    fun `MainActivity loads sign-in with its 8 bridges, and sign-out after an installed update`() {
        val main = run.launchMain()
        assertEquals("${run.url}/sign-in", main.webView.shadow.lastLoadedUrl)
        // isInstance is false for null, so a missing registration fails with the bridge's name as
        // the message.
        mapOf(
            "AndroidCredentials" to WebAppBridge::class,
            "AndroidDisplayBridge" to CustomerDisplayBridge::class,
            "AndroidPrinterBridge" to UsbPrinterBridge::class,
            "AndroidAppInfo" to AppInfoBridge::class,
            "AndroidOfflineCheckout" to OfflineCheckoutBridge::class,
            "AndroidSpeechBridge" to AndroidSpeechBridge::class,
            "AndroidCatalog" to CatalogBridge::class,
            "AndroidOfflineProducts" to OfflineProductsBridge::class,
        ).forEach { (name, type) -> assertTrue(name, type.isInstance(main.webView.shadow.getJavascriptInterface(name))) }

        // The package installer replaced the app with the version the update stored as its target.
        runBlocking { run.app.serverConfigStore.setPendingPostUpdateSignOut(BuildConfig.VERSION_CODE) }
        // A pending sign-out for the running version code sends this launch to sign-out. The
        // launch after it returns to sign-in, so the flag is used up.
        assertEquals("${run.url}/sign-out", run.launchMain().webView.shadow.lastLoadedUrl)
        // Once only.
        assertEquals("${run.url}/sign-in", run.launchMain().webView.shadow.lastLoadedUrl)
    }

    @Test
    fun `a main-frame load error or a 5xx shows the error overlay, Retry reloads`() {
        val main = run.launchMain()
        val client = main.webView.shadow.webViewClient
        // A connection-refused error as the WebView would report it.
        val refused = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // Loading about:blank first makes the sign-in check prove that Retry itself reloaded the
        // page.
        fun retry() {
            main.webView.loadUrl("about:blank")
            main.findViewById<Button>(R.id.connectionRetryButton)!!.performClick()
            assertFalse(run.shown(main, R.id.connectionErrorOverlay))
            assertEquals("${run.url}/sign-in", main.webView.shadow.lastLoadedUrl)
        }

        // Online, a refused main-frame load reads as the server being unreachable.
        client.onReceivedError(main.webView, run.request("/sign-in"), refused)
        assertTrue(run.shown(main, R.id.connectionErrorOverlay))
        assertEquals(run.app.getString(R.string.connection_error_unreachable), run.text(main, R.id.connectionErrorMessage))
        retry()

        // The same error while offline shows the no-internet message instead.
        run.online(false)
        client.onReceivedError(main.webView, run.request("/sign-in"), refused)
        assertEquals(run.app.getString(R.string.connection_error_no_internet), run.text(main, R.id.connectionErrorMessage))
        run.online(true)
        retry()

        // A failing image is not the page.
        client.onReceivedError(main.webView, run.request("/storage/a.png", mainFrame = false), refused)
        assertFalse(run.shown(main, R.id.connectionErrorOverlay))

        // A bare response with no body; only its status matters here.
        fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", emptyMap(), null)
        client.onReceivedHttpError(main.webView, run.request("/sign-in"), status(503))
        assertTrue(run.shown(main, R.id.connectionErrorOverlay))
        assertEquals(run.app.getString(R.string.connection_error_unreachable), run.text(main, R.id.connectionErrorMessage))
        retry()
        // Only server errors raise the overlay: 503 does, 404 does not.
        client.onReceivedHttpError(main.webView, run.request("/sign-in"), status(404))
        assertFalse(run.shown(main, R.id.connectionErrorOverlay))
    }

    @Test
    fun `a dashboard page exchanges the web session for a token, then the initial sync starts`() {
        val main = run.launchMain()
        // Splits the cookie header into separate cookies.
        val cookies = run.backend.signInCookies("admin").split("; ")

        // Without the XSRF cookie nothing is exchanged or stored.
        CookieManager.getInstance().setCookie(run.url, cookies.first { !it.startsWith("XSRF-TOKEN=") })
        run.pageLoaded(main, "/dashboard/pos")
        run.waitUntil("the failed exchange") {
            ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("Token exchange failed") }
        }
        assertNull(run.token())
        // No request reached the backend, so the exchange stopped before the network.
        assertFalse(run.backend.requests().any { it.contains("token-exchange") })

        run.signIn(main)
        run.waitUntil("the token") { run.token() != null }
        // The overlay is up as soon as the token exists, and the company id is stored as 1.
        assertTrue(run.shown(main, R.id.initialSyncOverlay))
        assertEquals(1L, runBlocking { run.app.serverConfigStore.getCompanyId() })
        run.waitUntil("the initial sync") { runBlocking { run.app.serverConfigStore.isInitialSyncDone() } }
    }

    @Test
    fun `the POS page kept online is served when the app starts offline`() {
        val first = run.launchMain()
        run.signIn(first)
        // The first launch must finish its sync and keep a copy of the POS page before going
        // offline.
        run.waitUntil("the initial sync and the kept page") {
            runBlocking { run.app.serverConfigStore.isInitialSyncDone() } && first.offlineShellCache.has("/dashboard/pos")
        }

        run.online(false)
        val main = run.launchMain()
        // Offline, the relaunch goes straight to the POS page instead of sign-in.
        assertEquals("${run.url}/dashboard/pos", main.webView.shadow.lastLoadedUrl)
        // The client serves the kept page locally with status 200.
        val page = main.webView.shadow.webViewClient.shouldInterceptRequest(main.webView, run.request("/dashboard/pos"))!!
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().toString(Charsets.UTF_8).contains("Point of sale"))
    }

    @Test
    fun `a POS page load whose capture is redirected to sign-in keeps the earlier page`() {
        val main = run.launchMain()
        run.signIn(main)
        run.waitUntil("the kept page") { main.offlineShellCache.has("/dashboard/pos") }
        val kept = main.offlineShellCache.read("/dashboard/pos")!!.toString(Charsets.UTF_8)

        // The web session ended on the server: the POS page now redirects to the sign-in page.
        CookieManager.getInstance().setCookie(run.url, "betterpos_session=ended")
        val before = run.backend.requests().count { it.startsWith("GET /sign-in") }
        run.pageLoaded(main, "/dashboard/pos")
        // A new sign-in GET shows that the capture followed the redirect.
        run.waitUntil("the redirected capture") { run.backend.requests().count { it.startsWith("GET /sign-in") } > before }
        run.idle()
        // The kept copy is byte-for-byte the earlier page.
        assertEquals(kept, main.offlineShellCache.read("/dashboard/pos")!!.toString(Charsets.UTF_8))
    }
}
