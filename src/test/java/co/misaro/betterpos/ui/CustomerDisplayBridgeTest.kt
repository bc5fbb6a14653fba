/*
 * Exercises the customer-display bridge against a second screen simulated by ShadowDisplayManager.
 * With a display added, the bridge shows a Presentation on that display, loads the given URL into
 * its WebView, pushes state as a quoted script call, and hides it again. Without a display, the
 * bridge reports the screen as unavailable in both its answers and its diagnostics.
 */
package co.misaro.betterpos.ui

import android.app.Activity
import android.os.Looper
import co.misaro.betterpos.AppTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** The display bridge as MainActivity registers it, with the second screen played by ShadowDisplayManager. */
@RunWith(AppTestRunner::class)
class CustomerDisplayBridgeTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, manager and
     * bridge.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = CustomerDisplayManager(activity).also { it.start() }
    private val bridge = CustomerDisplayBridge(manager)

    @Test
    fun showsThePageOnTheSecondDisplayAndPushesStateIntoIt() {
        // Adds a simulated screen from a resource-qualifier string and returns its id, which the
        // presentation must use.
        val displayId = ShadowDisplayManager.addDisplay("w480dp-h800dp")
        assertTrue(bridge.isSecondaryDisplayAvailable())

        val url = "http://127.0.0.1:8080/customer-display"
        assertTrue(bridge.showCustomerDisplay(url, -1))
        val presentation = ShadowDialog.getLatestDialog() as CustomerDisplayPresentation
        assertTrue(presentation.isShowing)
        assertEquals(displayId, presentation.display.displayId)
        val page = presentation.displayWebView!!
        assertEquals(url, shadowOf(page).lastLoadedUrl)

        // The item name holds escaped quotes, to check that the state is quoted safely into the
        // script.
        val state = """{"total":"12.50","items":[{"name":"Tea \"green\"","qty":2}]}"""
        bridge.updateCustomerDisplay(state)
        // The push only runs once the main looper handles its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        // The state arrives as one JSON string literal. The call is guarded by a check that the
        // page function exists.
        assertEquals(
            "window.__bposCustomerDisplayPush && window.__bposCustomerDisplayPush(${JSONObject.quote(state)});",
            shadowOf(page).lastEvaluatedJavascript,
        )

        bridge.hideCustomerDisplay()
        assertFalse(presentation.isShowing)
    }

    @Test
    fun withoutASecondDisplayItReportsUnavailable() {
        // No display is added in this test, so the bridge must refuse to show the page and report
        // none detected.
        assertFalse(bridge.isSecondaryDisplayAvailable())
        assertFalse(bridge.showCustomerDisplay("http://127.0.0.1:8080/customer-display", -1))
        assertFalse(JSONObject(bridge.getDiagnostics()).getBoolean("secondaryDisplayDetected"))
    }
}
