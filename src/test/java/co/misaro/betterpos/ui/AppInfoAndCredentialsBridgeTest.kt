/*
 * Tests the AndroidAppInfo and AndroidCredentials bridges as plain objects. AppInfoBridge must
 * report this build's version name and code from BuildConfig. WebAppBridge, over the application's
 * saved credentials store, answers false and empty strings while nothing is saved. A second bridge
 * built over the same store then reads back what the first one saved.
 */
package co.misaro.betterpos.ui

import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** AndroidAppInfo and AndroidCredentials as MainActivity registers them. */
@RunWith(AppTestRunner::class)
class AppInfoAndCredentialsBridgeTest {

    private val app = RuntimeEnvironment.getApplication() as BetterPosApplication

    @Test
    fun appInfoReportsThisBuildsVersion() {
        val appInfo = AppInfoBridge()
        assertEquals(BuildConfig.VERSION_NAME, appInfo.getVersionName())
        assertEquals(BuildConfig.VERSION_CODE, appInfo.getVersionCode())
    }

    @Test
    fun savedCredentialsAreReadBackAndNoneAnswersEmpty() {
        // The store belongs to the application, so every bridge built here shares it.
        val credentials = WebAppBridge(app.savedCredentialsStore)
        assertFalse(credentials.hasSavedCredentials())
        assertEquals("", credentials.getSavedUsername())
        assertEquals("", credentials.getSavedPassword())

        credentials.saveCredentials("cashier1", "s3cret!")
        // As the next MainActivity registers it.
        val nextActivity = WebAppBridge(app.savedCredentialsStore)
        assertTrue(nextActivity.hasSavedCredentials())
        assertEquals("cashier1", nextActivity.getSavedUsername())
        assertEquals("s3cret!", nextActivity.getSavedPassword())
    }
}
