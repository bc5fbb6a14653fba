/*
 * Drives ServerConfigActivity through AppRun. Each test launches the server screen, types into the
 * address field and clicks Connect using the two helpers below. It then waits for the screen to
 * finish and checks which activity was started and what serverConfigStore holds. The three cases
 * are a first run, an empty default where the field is validated and checked for reachability, and
 * a stored address.
 */
package co.misaro.betterpos.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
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

@RunWith(AppTestRunner::class)
class ServerConfigActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppRun, and close
     * releases it after the test.
     */
    private val run = AppRun()

    @After fun close() = run.close()

    private fun ServerConfigActivity.error() = findViewById<TextView>(R.id.errorTextView)
    /**
     * Replaces whatever the field held, then clicks Connect, so every attempt in a test takes the
     * same path as a staff member's tap.
     */
    private fun ServerConfigActivity.type(text: String) {
        findViewById<EditText>(R.id.serverUrlEditText).setText(text)
        findViewById<View>(R.id.connectButton).performClick()
    }

    @Test
    fun `first run pre-fills the default server and connects to it`() {
        val screen = run.launchServerScreen()
        run.waitUntil("MainActivity opened") { screen.isFinishing }
        // Nothing was typed, yet the field holds run.url.
        assertEquals(run.url, screen.findViewById<EditText>(R.id.serverUrlEditText).text.toString())
        // The !! calls make the test fail with an exception if the screen started nothing.
        assertEquals(MainActivity::class.java.name, run.nextStarted()!!.component!!.className)
        assertEquals(run.url, runBlocking { run.app.serverConfigStore.getServerUrl() })
    }

    @Test
    fun `Connect checks the field and the server, then saves the address with a scheme`() {
        // No default this time: the screen waits for the staff member.
        System.setProperty(ServerConfigActivity.DEFAULT_SERVER_URL_PROPERTY, "")
        val screen = run.launchServerScreen()
        run.idle()

        // Spaces alone count as empty, and the error is set at once, with no wait.
        screen.type("  ")
        assertEquals(run.app.getString(R.string.server_config_error_empty), screen.error().text.toString())

        // The test expects nothing to answer on port 1. The reachability check ends after the
        // click returns, so the error is polled for.
        screen.type("127.0.0.1:1")
        run.waitUntil("the unreachable error") {
            screen.error().text == run.app.getString(R.string.server_config_error_unreachable)
        }
        // A failed check neither leaves the screen nor saves an address.
        assertFalse(screen.isFinishing)
        assertNull(runBlocking { run.app.serverConfigStore.getServerUrl() })

        screen.type(run.url.removePrefix("http://") + "/")
        run.waitUntil("MainActivity opened") { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, run.nextStarted()!!.component!!.className)
        assertEquals(run.url, runBlocking { run.app.serverConfigStore.getServerUrl() })
    }

    @Test
    fun `a stored server goes straight to MainActivity`() {
        // The address is saved and the backend stopped before launch, so MainActivity opens with
        // no server answering.
        runBlocking { run.app.serverConfigStore.setServerUrl(run.url) }
        run.backend.stop()
        val screen = run.launchServerScreen()
        run.waitUntil("MainActivity opened") { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, run.nextStarted()!!.component!!.className)
        // The field stays empty, since the stored address is never shown.
        assertTrue(screen.findViewById<EditText>(R.id.serverUrlEditText).text.isNullOrEmpty())
    }
}
