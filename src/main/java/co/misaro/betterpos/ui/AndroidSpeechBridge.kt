package co.misaro.betterpos.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * JavaScript bridge that lets the web app use the platform SpeechRecognizer.
 *
 * Protocol:
 *   isAvailable()                  -> boolean
 *   startListening(lang)           // POS asks to listen
 *   cancel()                       // POS stops listening
 *
 * Native -> web callbacks (invoked via evaluateJavascript):
 *   window.__bposVoiceOnResult(transcript)
 *   window.__bposVoiceOnError(reason)   // network|no_speech|no_match|permission_denied|busy|unavailable|cancelled|unknown
 *
 * The microphone permission is requested through MainActivity before
 * recognition. A denial is reported to the web as `permission_denied`.
 */
class AndroidSpeechBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    /**
     * Only the instance stored here is current. Listeners compare against it to ignore callbacks
     * from replaced or destroyed recognizers.
     */
    private var recognizer: SpeechRecognizer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Bumped on every startListening()/cancel(), so a recognizer torn down during
    // an on-device -> online retry can't resume recognition after the operator
    // moved on and asked to listen again (or cancelled).
    private var session = 0

    // Once on-device recognition is refused we retry with the normal (online)
    // recognizer automatically. This is a single-shot flag: if the online
    // recognizer then fails too we report the error rather than loop forever.
    private var retryingOnline = false

    /** True when the device supports speech recognition at all. */
    @JavascriptInterface
    fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(activity)

    /**
     * Start listening for one utterance in [languageTag] (forwarded as
     * EXTRA_LANGUAGE). Called from the WebView's JS thread; everything touching
     * the SpeechRecognizer is marshalled to the main thread.
     */
    @JavascriptInterface
    fun startListening(languageTag: String) {
        // Posted so that session and retryingOnline change on the main thread, in order with other
        // posted work.
        mainHandler.post {
            // A new listen supersedes anything in flight: bump the epoch so a
            // recognizer torn down mid-retry from a previous session can't
            // resume into this one.
            session++
            retryingOnline = false
            // MainActivity answers with beginRecognition on grant, or notifyPermissionDenied on
            // denial.
            activity.requestMicPermissionThenListen(languageTag, this)
        }
    }

    /** Stop any in-flight recognition and release the recognizer. */
    @JavascriptInterface
    fun cancel() {
        mainHandler.post {
            // The bump also drops a retry already posted by onError, because its session check no
            // longer matches.
            session++
            stopRecognizer()
        }
    }

    // ----- Called back from MainActivity after the microphone permission request -----

    /** Begin recognition now that the microphone permission is granted. */
    fun beginRecognition(languageTag: String) {
        // No recognizer is created when the device has none, and the web gets unavailable.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            notifyError("unavailable")
            return
        }
        // Releases any previous recognizer first, so at most one is alive and its late callbacks
        // fail the identity check.
        stopRecognizer()
        // Android 12+ on-device recognizer when available. Once refused
        // (retryingOnline) we fall back to the normal recognizer.
        val onDevice = !retryingOnline &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
        // A new instance per recognition. The local is the fixed identity used
        // below so a stale callback (this recognizer replaced/destroyed) no-ops.
        val newRecognizer = if (onDevice) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
        } else {
            SpeechRecognizer.createSpeechRecognizer(activity)
        }
        // Stored before the listener is set and listening starts, so the first callback already
        // matches.
        recognizer = newRecognizer

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            // Prefer the on-device model on the first attempt; the retry drops
            // it so the normal recognizer can use its online model.
            if (onDevice && !retryingOnline) putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        }

        newRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onError(error: Int) {
                // A stale callback (this recognizer was already replaced/destroyed)
                // must not report an error or trigger a retry on a superseded session.
                if (recognizer !== newRecognizer) return
                Log.w(TAG, "Speech recognition error $error (onDevice=$onDevice)")
                // One automatic retry: an on-device recognizer refused this
                // → retry with the normal recognizer. Anything else → surface
                // a clean error.
                val retriable = onDevice && !retryingOnline && retriesOnline(error)
                if (retriable) {
                    Log.i(TAG, "On-device recognition refused ($error): retrying with the normal recognizer")
                    // Makes the rerun choose the normal recognizer. Retriable then requires this
                    // false, so a second failure reaches notifyError.
                    retryingOnline = true
                    stopRecognizer()
                    // Retry on a fresh main-looper message, and only if we
                    // haven't since superseded with a new listen/cancel.
                    val sessionAtRetry = session
                    mainHandler.post {
                        // Dropped if a listen or cancel has bumped session since the error.
                        if (session == sessionAtRetry) beginRecognition(languageTag)
                    }
                } else {
                    // The web callback is posted, so it arrives after this recognizer is already
                    // released.
                    notifyError(mapError(error))
                    stopRecognizer()
                }
            }

            override fun onResults(results: Bundle?) {
                if (recognizer !== newRecognizer) return
                // Only the first hypothesis is read, and EXTRA_MAX_RESULTS asks for one.
                val transcript = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                // A missing or whitespace-only result is reported as no_speech, never as an empty
                // transcript.
                if (transcript.isEmpty()) notifyError("no_speech") else notifyResult(transcript)
                stopRecognizer()
            }
        })

        try {
            // If startListening throws, the web still gets an error and the recognizer is
            // released.
            newRecognizer.startListening(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start speech recognition: ${e.message}")
            notifyError("unknown")
            stopRecognizer()
        }
    }

    /** The microphone permission was denied. */
    fun notifyPermissionDenied() = notifyError("permission_denied")

    private fun stopRecognizer() {
        // cancel() and destroy() can throw; a failure must not prevent the
        // recognizer being treated as disposed.
        recognizer?.let {
            try {
                it.cancel()
                it.destroy()
            } catch (_: Exception) {}
        }
        // With this null, every existing listener's identity check fails, so their later callbacks
        // are ignored.
        recognizer = null
    }

    private fun notifyResult(transcript: String) {
        // Resetting here lets the next listen try the on-device recognizer again.
        retryingOnline = false
        // WebView calls must run on the main thread, hence the post.
        mainHandler.post {
            try {
                // JSONObject.quote makes the transcript a valid JavaScript string literal, and the
                // guard skips the call when the page has no handler.
                webView.evaluateJavascript(
                    "window.__bposVoiceOnResult && window.__bposVoiceOnResult(${JSONObject.quote(transcript)});",
                    null,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Voice result callback failed: ${e.message}")
            }
        }
    }

    private fun notifyError(reason: String) {
        retryingOnline = false
        mainHandler.post {
            try {
                webView.evaluateJavascript(
                    "window.__bposVoiceOnError && window.__bposVoiceOnError(${JSONObject.quote(reason)});",
                    null,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Voice error callback failed: ${e.message}")
            }
        }
    }

    // Maps SpeechRecognizer error codes to the reasons the web app understands.
    private fun mapError(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "network"
        SpeechRecognizer.ERROR_AUDIO,
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "unavailable"
        SpeechRecognizer.ERROR_CLIENT -> "cancelled"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no_speech"
        SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission_denied"
        else -> "unknown"
    }

    // An on-device refusal that a normal (online-allowed) recognizer may get past.
    private fun retriesOnline(error: Int): Boolean = when (error) {
        // Only consulted for an on-device recognizer's first failure. After the retry these codes
        // go through mapError.
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_CLIENT,
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> true
        else -> false
    }

    companion object {
        private const val TAG = "AndroidSpeechBridge"
    }
}
