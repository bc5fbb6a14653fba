/*
 * Drives CrashHandler end to end. The test installs the handler and passes an exception to the
 * default uncaught handler. A SecurityManager turns the handler's System.exit into a catchable
 * SecurityException. The test then opens the activity that the handler started, using that same
 * intent, and checks the report text, the Copy button and the Close button.
 */
package co.misaro.betterpos.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import co.misaro.betterpos.CrashHandler
import co.misaro.betterpos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import co.misaro.betterpos.AppTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(AppTestRunner::class)
class CrashReportActivityTest {

    @Test
    fun `an uncaught exception is stored and shown, Copy puts it on the clipboard, Close finishes`() {
        val app = RuntimeEnvironment.getApplication()
        CrashHandler.install(app)
        // The handler ends the process after storing the report: stop it at System.exit.
        val previous = System.getSecurityManager()
        // Only exit is refused; every other permission check passes, so the rest of the test runs
        // normally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // Reaching the catch is the expected path. The finally block restores the earlier
            // manager whether or not exit was called.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("till drawer jammed"))
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }

        // Robolectric records the intent the handler started. Building the activity from that
        // intent gives it whatever the handler put there.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CrashReportActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(CrashReportActivity::class.java, started).setup()
        val activity = controller.get()
        val shown = activity.findViewById<TextView>(R.id.crashReportText).text.toString()
        assertTrue(shown.startsWith("Max Retail POS crash report"))
        // The report shows the exception as "SimpleClassName: message".
        assertTrue(shown.contains("IllegalStateException: till drawer jammed"))

        activity.findViewById<android.view.View>(R.id.copyCrashButton).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must place exactly the displayed text on the clipboard.
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<android.view.View>(R.id.closeCrashButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
