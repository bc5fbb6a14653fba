package co.misaro.betterpos.ui

import android.webkit.JavascriptInterface
import co.misaro.betterpos.BuildConfig

/**
 * Minimal bridge that exposes the app version to the web app.
 */
class AppInfoBridge {
    /**
     * Both values come from BuildConfig and not from package info.
     */
    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE
}
