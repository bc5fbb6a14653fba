/*
 * Runs AppUpdateManager, built with the application's serverConfigStore, against a StubBackend
 * started on a free port for each test and stopped after it. One test changes the served APK
 * between checkForUpdate and download. It expects no update, an integrity error, and neither
 * update.apk nor update.apk.part left behind. The other offers the running version and expects no
 * update and no error. newerApk builds real APK bytes with the aapt tool.
 */
package co.misaro.betterpos.update

import android.app.Activity
import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.BuildConfig
import co.misaro.betterpos.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.io.File
import kotlin.io.path.createTempDirectory

/** The self-update checks: AppUpdateManager as MainActivity builds it, against the stub backend. */
@RunWith(AppTestRunner::class)
class AppUpdateManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val updater = AppUpdateManager(activity, (activity.application as BetterPosApplication).serverConfigStore)
    private val backend = StubBackend()
    /**
     * Port 0 lets the system pick a free port; the returned base URL is what the updater checks.
     */
    private val serverUrl = backend.start(0)

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun aDownloadWhoseDigestDiffersIsRefusedAndDeleted() {
        backend.setAppUpdate(62, "1.9.12-production", newerApk(activity.packageName))
        val check = runBlocking { updater.checkForUpdate(serverUrl) }
        // The server's file changes between the check and the download.
        backend.setAppUpdate(62, "1.9.12-production", newerApk(activity.packageName) + 0)

        val download = runBlocking {
            updater.download(check.downloadUrl!!, check.expectedSha256, check.latestVersionCode, check.latestVersionName!!)
        }
        assertNull(download.update)
        assertTrue(download.error!!.contains("integrity"))
        assertFalse(File(activity.getExternalFilesDir(null), "update.apk").exists())
        assertFalse(File(activity.getExternalFilesDir(null), "update.apk.part").exists())
    }

    @Test
    fun theRunningVersionIsNoUpdate() {
        // Offers exactly BuildConfig's code and name, so the check compares the offer with the
        // running build.
        backend.setAppUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, ByteArray(0))
        val check = runBlocking { updater.checkForUpdate(serverUrl) }
        assertNull(check.error)
        assertFalse(check.updateAvailable)
    }
}

/** A real (unsigned, code-free) APK of this app at version 62, packaged by the same aapt the build uses. */
internal fun newerApk(packageName: String): ByteArray {
    // Works in a fresh temporary folder, which is deleted once the APK bytes are read.
    val dir = createTempDirectory("apk").toFile()
    File(dir, "AndroidManifest.xml").writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
          |  android:versionCode="62" android:versionName="1.9.12-production"><application/></manifest>""".trimMargin(),
    )
    // Needs aapt on the PATH and framework-res.apk at this fixed path. -f overwrites, -M names the
    // manifest, -I links against the framework resources and -F writes the APK.
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "update.apk")
        .directory(dir).inheritIO().start()
    // A non-zero exit fails the calling test here, rather than later on a missing file.
    assertEquals(0, aapt.waitFor())
    return File(dir, "update.apk").readBytes().also { dir.deleteRecursively() }
}
