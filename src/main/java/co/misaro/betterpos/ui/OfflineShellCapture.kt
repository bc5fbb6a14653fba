package co.misaro.betterpos.ui

import android.util.Log
import android.webkit.CookieManager
import okhttp3.Request

/**
 * Fetches the POS shell HTML at `/dashboard/pos` with the WebView's session cookie
 * and stores it in the offline shell cache.
 *
 * Without a session cookie the capture no-ops rather than storing an error page.
 */
internal class OfflineShellCapture(
    private val url: String,
    private val activity: MainActivity,
) {
    internal fun capture() {
        try {
            val cookies = CookieManager.getInstance().getCookie(url)
                ?: return // no session cookie — nothing to capture
            val req = Request.Builder()
                .url("${activity.serverUrl}${MainActivity.POS_SHELL_PATH}")
                .header("Cookie", cookies)
                .build()
            // execute() is synchronous and blocks the calling thread until the response arrives,
            // so capture() must run off the main thread.
            activity.shellCaptureClient.newCall(req)
                .execute()
                .use { response ->
                    // Only cache a successful response whose final URL is still /dashboard/pos.
                    // A redirect (e.g. to a login page) has a different path; storing it would
                    // overwrite a previously-good shell.
                    if (response.isSuccessful &&
                        response.request.url.encodedPath.contains(MainActivity.POS_SHELL_PATH)) {
                        // With no body, capture returns without writing and the previously cached
                        // shell stays in place.
                        val body = response.body?.bytes() ?: return
                        activity.offlineShellCache.write(MainActivity.POS_SHELL_PATH, body)
                    }
                }
        } catch (e: Exception) {
            // Every failure is logged and swallowed, so capture never throws to its caller.
            Log.w(MainActivity.TAG, "Offline shell capture failed (non-fatal): ${e.message}")
        }
    }
}
