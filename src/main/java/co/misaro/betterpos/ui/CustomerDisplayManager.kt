package co.misaro.betterpos.ui

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the secondary-screen [CustomerDisplayPresentation] lifecycle and
 * the state-push channel from the POS WebView to the customer display.
 *
 * Show/hide requests arriving from other threads (such as the JS bridge
 * thread) are run on the main thread, waiting up to five seconds for the
 * result.
 */
class CustomerDisplayManager(
    private val context: Context,
) {
    private val displayManager =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private var presentation: CustomerDisplayPresentation? = null

    /** URL and display requested by the last show call, retried when a display is added. */
    private var pendingUrl: String? = null
    /**
     * Stays AUTO_DETECT unless a show call names a display; hide resets it.
     */
    private var pendingDisplayId: Int = AUTO_DETECT

    private val mainHandler = Handler(Looper.getMainLooper())

    private val displayListener = object : DisplayManager.DisplayListener {
        // Called on the looper of the thread that ran start(), because the listener was registered
        // with a null handler.
        override fun onDisplayAdded(displayId: Int) {
            // If the merchant asked to show on the secondary screen before
            // it plugged in, retry with the same customer-chosen display.
            pendingUrl?.let { url ->
                if (presentation == null) {
                    // Runs for any added display, and resolveDisplay may pick a different one than
                    // displayId.
                    resolveDisplay(pendingDisplayId)?.let { show(it, url) }
                }
            }
        }

        override fun onDisplayRemoved(displayId: Int) {
            val current = presentation?.display
            // Removing some other display leaves the current presentation up. pendingUrl is kept,
            // so reconnecting this display shows it again.
            if (current != null && current.displayId == displayId) {
                dismiss()
            }
        }

        override fun onDisplayChanged(displayId: Int) { /* no-op */ }
    }

    /**
     * Last state payload pushed from the POS bridge, held until the
     * scheduled main-thread Runnable picks it up. See [pushState] for the
     * coalescing strategy.
     */
    private val pendingState = AtomicReference<String?>()

    fun start() {
        displayManager.registerDisplayListener(displayListener, null)
    }

    fun stop() {
        displayManager.unregisterDisplayListener(displayListener)
        dismiss()
        pendingUrl = null
    }

    fun isSecondaryDisplayAvailable(): Boolean = findSecondaryDisplay() != null

    fun showCustomerDisplay(
        url: String,
        preferredDisplayId: Int = AUTO_DETECT,
    ): Boolean {
        // Recorded before resolving, so a failed call is still retried when a display is added
        // later.
        pendingUrl = url
        pendingDisplayId = preferredDisplayId
        val display = resolveDisplay(preferredDisplayId) ?: run {
            lastPresentationError = "No secondary display resolved (preferredDisplayId=$preferredDisplayId)."
            return false
        }
        // Returns false after the five-second timeout even if the presentation appears afterwards.
        return runOnMainThreadBlocking(false) { show(display, url) }
    }

    /** Most recent failure from [show] (Presentation could not start). */
    var lastPresentationError: String? = null
        private set

    fun hideCustomerDisplay() {
        // Clearing the URL stops onDisplayAdded from reopening the presentation.
        pendingUrl = null
        pendingDisplayId = AUTO_DETECT
        runOnMainThreadBlocking(Unit) { dismiss() }
    }

    /**
     * Forwards a JSON state payload from the POS web page to the customer
     * display's WebView by injecting JavaScript that invokes
     * `window.__bposCustomerDisplayPush(stateJson)`. The payload is dropped
     * when no display is presenting at the time the Runnable runs.
     *
     * Burst-coalesced: the first post in a burst schedules the evaluate;
     * anything arriving before we hit the message queue just overwrites
     * [pendingState]. The Runnable then reads whatever's most recent at
     * the moment it runs — older snapshots are silently dropped, which
     * is correct since a later state supersedes them anyway.
     */
    fun pushState(stateJson: String) {
        // If a previous push is already waiting, just update its value.
        // If not, transition from null to non-null and schedule the single
        // Runnable that will drain the box.
        if (pendingState.getAndSet(stateJson) != null) return

        mainHandler.post {
            // getAndSet(null) atomically takes ownership of whatever's
            // currently pending, so any state arriving after this read
            // starts a fresh scheduling cycle.
            val state = pendingState.getAndSet(null) ?: return@post
            // With no presentation the payload is already taken from pendingState and is dropped.
            // It is not replayed on a later show.
            presentation?.displayWebView?.let { wv ->
                try {
                    // quote() passes the payload as an escaped JS string literal, so the page gets
                    // a string to parse. The && guard skips the call while the function is not yet
                    // defined, for example during page load.
                    wv.evaluateJavascript(
                        "window.__bposCustomerDisplayPush && window.__bposCustomerDisplayPush(${JSONObject.quote(state)});",
                        null,
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "Customer display push failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Runs [block] on the main thread and waits up to five seconds for it;
     * returns [fallback] if it has not finished by then.
     */
    private fun <T> runOnMainThreadBlocking(fallback: T, block: () -> T): T {
        // Already on the main thread: posting and then waiting would deadlock, so run inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }
        // Keeps fallback if the latch times out, though block may still run on the main thread
        // later.
        var result = fallback
        val latch = CountDownLatch(1)
        mainHandler.post {
            result = block()
            latch.countDown()
        }
        // The await result is ignored; a timeout is only visible as the fallback value.
        latch.await(5L, TimeUnit.SECONDS)
        return result
    }

    /**
     * Resolves which [Display] to present on, using [preferredDisplayId]
     * if provided and still valid, otherwise falling back to generic
     * secondary-display detection. `DisplayManager.getDisplay(displayId)`
     * returns `null` when the ID is no longer connected.
     */
    private fun resolveDisplay(preferredDisplayId: Int): Display? {
        if (preferredDisplayId != AUTO_DETECT) {
            val byId = displayManager.getDisplay(preferredDisplayId)
            // The default display is never used for the customer screen, even when it is requested
            // by ID.
            if (byId != null && byId.displayId != Display.DEFAULT_DISPLAY) return byId
            Log.w(
                TAG,
                "Preferred customer display ID $preferredDisplayId is not currently available — " +
                    "falling back to auto-detect.",
            )
        }
        return findSecondaryDisplay()
    }

    /** Returns true if [display] was accepted and is now presenting. */
    private fun show(display: Display, url: String): Boolean {
        // At most one presentation exists; a failed show leaves none, not the old one.
        dismiss()
        val newPresentation = try {
            // show() may throw, for example when the display went away; the failure is reported
            // through the return value and lastPresentationError.
            CustomerDisplayPresentation(context, display, url).also(CustomerDisplayPresentation::show)
        } catch (e: Exception) {
            val msg = "Failed to show Presentation on display ${display.displayId} (${display.name}): ${e.javaClass.simpleName}: ${e.message}"
            Log.w(TAG, msg, e)
            lastPresentationError = msg
            null
        }
        presentation = newPresentation
        if (newPresentation != null) {
            // The error is cleared only on success, so it survives until a presentation actually
            // starts.
            lastPresentationError = null
        }
        return newPresentation != null
    }

    private fun dismiss() {
        presentation?.dismiss()
        presentation = null
    }

    /**
     * Returns the first presentation-category display, or otherwise the
     * first non-default display; call [getDiagnostics] for a full view
     * including invalid-for-presentation displays.
     */
    private fun findSecondaryDisplay(): Display? {
        // Presentation-category displays take priority.
        val presentable = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (presentable.isNotEmpty()) return presentable.first()
        // Fallback: any non-default display, which may not be presentation-category.
        return displayManager.getDisplays()
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    /**
     * Display API dump as JSON for support / field debugging.
     */
    fun getDiagnostics(): String {
        // Compared by ID because separate getDisplays calls return separate Display objects.
        val presentationIds = displayManager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }
            .toSet()
        val all = displayManager.getDisplays()
        return JSONObject().apply {
            put("deviceModel", Build.MODEL)
            put("deviceManufacturer", Build.MANUFACTURER)
            put("androidVersion", Build.VERSION.RELEASE)
            put("androidSdkInt", Build.VERSION.SDK_INT)
            put("displayCount", all.size)
            put(
                "displays",
                JSONArray().apply {
                    all.forEach { d ->
                        val size = Point().also { d.getRealSize(it) }
                        put(
                            JSONObject().apply {
                                put("id", d.displayId)
                                put("name", d.name)
                                put("isDefault", d.displayId == Display.DEFAULT_DISPLAY)
                                put(
                                    "isPresentationCategory",
                                    d.displayId in presentationIds,
                                )
                                put("state", displayStateName(d.state))
                                put("width", size.x)
                                put("height", size.y)
                                put("rotation", d.rotation)
                            },
                        )
                    }
                },
            )
            // Re-runs the same detection that isSecondaryDisplayAvailable uses.
            put("secondaryDisplayDetected", isSecondaryDisplayAvailable())
            put("isCurrentlyShowing", presentation != null)
            // org.json drops a key set to null, so this key is absent when there is no error.
            put("lastPresentationError", lastPresentationError)
        }.toString()
    }

    /**
     * Unknown values keep their raw number, for example "UNKNOWN(7)".
     */
    private fun displayStateName(state: Int): String = when (state) {
        Display.STATE_OFF -> "OFF"
        Display.STATE_ON -> "ON"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        Display.STATE_VR -> "VR"
        Display.STATE_ON_SUSPEND -> "ON_SUSPEND"
        Display.STATE_UNKNOWN -> "UNKNOWN"
        else -> "UNKNOWN($state)"
    }

    companion object {
        private const val TAG = "CustomerDisplayManager"
        const val AUTO_DETECT = -1
    }
}
