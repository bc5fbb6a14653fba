/*
 * Exposes saved login credentials to a WebView's JavaScript: each @JavascriptInterface method
 * delegates to SavedCredentialsStore, and a null username or password is returned as an empty
 * string.
 */
package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface
import co.misaro.betterpos.data.prefs.SavedCredentialsStore

class WebAppBridge(
    private val savedCredentialsStore: SavedCredentialsStore,
) {
    @JavascriptInterface
    fun hasSavedCredentials(): Boolean = savedCredentialsStore.hasCredentials()

    @JavascriptInterface
    fun getSavedUsername(): String = savedCredentialsStore.getUsername().orEmpty()

    @JavascriptInterface
    fun getSavedPassword(): String = savedCredentialsStore.getPassword().orEmpty()

    @JavascriptInterface
    fun saveCredentials(username: String, password: String) {
        savedCredentialsStore.save(username, password)
    }
}
