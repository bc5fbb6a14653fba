package co.misaro.betterpos.ui

import android.app.Application
import co.misaro.betterpos.BuildConfig
import co.misaro.betterpos.data.prefs.SavedCredentialsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** J24: AndroidAppInfo and AndroidCredentials as MainActivity registers them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // until BetterPosApplication compiles
class AppInfoAndCredentialsBridgeTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appInfoReportsThisBuildsVersion() {
        val appInfo = AppInfoBridge()
        assertEquals(BuildConfig.VERSION_NAME, appInfo.getVersionName())
        assertEquals(BuildConfig.VERSION_CODE, appInfo.getVersionCode())
    }

    @Test
    fun savedCredentialsAreReadBackAndNoneAnswersEmpty() {
        val credentials = WebAppBridge(SavedCredentialsStore(app))
        assertFalse(credentials.hasSavedCredentials())
        assertEquals("", credentials.getSavedUsername())
        assertEquals("", credentials.getSavedPassword())

        credentials.saveCredentials("cashier1", "s3cret!")
        val afterRestart = WebAppBridge(SavedCredentialsStore(app))
        assertTrue(afterRestart.hasSavedCredentials())
        assertEquals("cashier1", afterRestart.getSavedUsername())
        assertEquals("s3cret!", afterRestart.getSavedPassword())
    }
}
