package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface

/**
 * Minimal bridge that exposes the app version to the web app.
 */
class AppInfoBridge {
    /**
     * Both values are fixed strings in code and do not come from package info.
     */
    @JavascriptInterface
    fun getVersionName(): String = "1.9.11-20261203-1535-production"

    @JavascriptInterface
    fun getVersionCode(): Int = 61
}
