/*
 * Exercises two MainActivity features through AppRun. The update test serves a newer APK and moves
 * the main looper two minutes ahead so the first check runs. It records every text of the update
 * pill and expects a tap to start an ACTION_VIEW activity with the APK MIME type. The voice test
 * registers a recognition service and calls AndroidSpeechBridge from other threads, as the page
 * does. It then answers the RECORD_AUDIO request and checks the JavaScript sent back for a denial
 * and a result, and that the recogniser is destroyed.
 */
package co.misaro.betterpos.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.R
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import co.misaro.betterpos.update.newerApk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** MainActivity's update pill and voice search through AndroidSpeechBridge. */
@RunWith(AppTestRunner::class)
class UpdateAndVoiceTest {
    private val run = AppRun()

    @After fun close() = run.close()

    // MainActivity reads the device's clock, as Android's time goes on in the test.
    @Config(instrumentedPackages = ["co.misaro.betterpos.ui"])
    @Test
    fun `the update pill shows the download, then the ready version, and a tap opens the installer`() {
        // Code 62 and name 1.9.12-production are the same values newerApk writes into its
        // manifest.
        run.backend.setAppUpdate(62, "1.9.12-production", newerApk(run.app.packageName))
        val main = run.launchMain()
        val pill = mutableListOf<String>()
        // Every text change is appended, so the list holds the whole sequence the pill showed.
        main.findViewById<TextView>(R.id.updateAvailableText)!!.doAfterTextChanged { pill += it.toString() }

        // The first check comes two minutes into the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        val ready = run.app.getString(R.string.update_ready_format, "1.9.12-production")
        run.waitUntil("the ready update") { pill.lastOrNull() == ready }
        // Exactly two texts in this order: downloading, then ready, with nothing shown in between.
        assertEquals(listOf(run.app.getString(R.string.update_downloading), ready), pill)

        // The sign-in page rests between sales: a tap opens Android's installer.
        main.findViewById<View>(R.id.updateAvailablePill)!!.performClick()
        run.waitUntil("the installer") { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // peekNextStartedActivity only looks at the intent. nextStartedActivity takes it, so the
        // type is read from the installer intent itself.
        assertEquals("application/vnd.android.package-archive", shadowOf(main).nextStartedActivity.type)
    }

    @Test
    fun `voice search asks for the microphone first, then the words heard reach the page`() {
        val main = run.launchMain()
        // The device has a speech recogniser.
        shadowOf(run.app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } },
        )
        val speech = main.webView.shadow.getJavascriptInterface("AndroidSpeechBridge") as AndroidSpeechBridge
        assertTrue(speech.isAvailable())

        // The staff member answered the camera request of the first start.
        run.answerPermissions(main, grant = false)
        fun listen(grant: Boolean) {
            // The page calls the bridge from the WebView's own thread.
            thread { speech.startListening("en-IN") }.join()
            run.idle()
            // answerPermissions returns the permissions that were asked for: exactly RECORD_AUDIO
            // each time.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), run.answerPermissions(main, grant))
            run.idle()
        }
        listen(grant = false)
        // A denial reaches the page as a guarded call of the error handler, so a page without the
        // handler gets no script error.
        assertEquals("window.__bposVoiceOnError && window.__bposVoiceOnError(\"permission_denied\");",
            main.webView.shadow.lastEvaluatedJavascript)

        listen(grant = true)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The language given to startListening ends up as EXTRA_LANGUAGE on the recogniser's
        // intent.
        assertEquals("en-IN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("basmati rice"))
        })
        run.idle()
        assertEquals("window.__bposVoiceOnResult && window.__bposVoiceOnResult(\"basmati rice\");",
            main.webView.shadow.lastEvaluatedJavascript)
        // The recogniser is released once the result is delivered.
        assertTrue(recognizer.isDestroyed)

        // Granted now: the next listen starts at once, and cancel releases the recogniser.
        thread { speech.startListening("en-IN") }.join()
        run.idle()
        // With the permission granted, a recogniser is created with no permission request in
        // between.
        val next = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        thread { speech.cancel() }.join()
        run.idle()
        assertTrue(next.isDestroyed)
    }
}
