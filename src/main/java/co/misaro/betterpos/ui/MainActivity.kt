/*
 * Runs the point-of-sale kiosk: a full-screen WebView pointed at the configured server, with
 * native bridges, an offline fallback for the POS page, local sync and in-app self-update around
 * it. onCreate reads the server URL in a coroutine and builds the SyncManager first, because the
 * JS bridges, the status pill and every sync path use it. It then sets up the WebView, loads the
 * first page and starts catalog bootstrap and the update loops. Each finished page drives the
 * rest: dashboard pages exchange the web session for a native token, the sign-in page clears or
 * defers local tenant state, and the POS page is re-fetched into the offline cache. Connectivity
 * callbacks and sync-state emissions keep the status pill current and start syncs. Two loops check
 * for updates and open Android's install screen only when the POS is idle.
 */
package co.misaro.betterpos.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.R
import co.misaro.betterpos.data.remote.ExchangeTokenRequest
import co.misaro.betterpos.data.remote.RetrofitClient
import co.misaro.betterpos.databinding.ActivityMainBinding
import co.misaro.betterpos.sync.OfflineShellCache
import co.misaro.betterpos.sync.SyncManager
import co.misaro.betterpos.sync.SyncState
import co.misaro.betterpos.update.AppUpdateManager
import co.misaro.betterpos.update.AutoUpdatePolicy
import co.misaro.betterpos.update.ReadyUpdate
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {

    companion object {
        internal const val TAG = "MainActivity"

        /**
         * After this much time in the background, a resume to the sign-in page
         * reloads it so it mints a fresh session/CSRF token.
         */
        private const val SESSION_REVALIDATE_AFTER_MS = 10 * 60_000L

        /** After a product is saved, wait this long before syncing. */
        private const val PRODUCT_SAVED_SYNC_DELAY_MS = 3_000L
        /**
         * The POS page path. shouldInterceptRequest matches it exactly,
         * captureOfflineShellIfApplicable matches it as a substring, and it is always the single
         * key used in offlineShellCache.
         */
        internal const val POS_SHELL_PATH = "/dashboard/pos"
    }

    /**
     * Cast on first use. The activity reads the database and every config and token store through
     * this application instance.
     */
    internal val app by lazy { application as BetterPosApplication }
    /**
     * hasInternetCapability is passed as a function reference, so the interceptor can query
     * current connectivity on each call instead of holding a snapshot.
     */
    private val offlineInterceptor by lazy {
        PosOfflineInterceptor(app.database, app.serverConfigStore, ::hasInternetCapability)
    }
    /**
     * Holds the POS page HTML under POS_SHELL_PATH. It is written by
     * captureOfflineShellIfApplicable and read by loadInitialPage and shouldInterceptRequest.
     */
    internal val offlineShellCache by lazy { OfflineShellCache(applicationContext) }
    /**
     * A plain OkHttpClient has no cookie jar, so the capture fetch copies the WebView's cookies
     * into the request by hand.
     */
    internal val shellCaptureClient by lazy { OkHttpClient() }
    /**
     * Started in onCreate and stopped in onDestroy. CustomerDisplayBridge also gets it, so page
     * scripts can drive it.
     */
    private val customerDisplayManager by lazy { CustomerDisplayManager(this) }
    /** Checks this same server for a newer APK and installs it. */
    private val appUpdateManager by lazy {
        AppUpdateManager(this, app.serverConfigStore)
    }
    /**
     * Assigned in onCreate, before any other view setup, since the immersive-mode insets listener
     * and all later calls read it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned inside the onCreate coroutine once the server URL is known. Paths that can run
     * before that check ::syncManager.isInitialized; the rest run only after the assignment.
     */
    internal lateinit var syncManager: SyncManager

    /**
     * Empty until the onCreate coroutine stores the configured URL. Every origin comparison and
     * every page URL is built from it, without a trailing slash.
     */
    internal var serverUrl: String = ""
    /**
     * The first URL loadInitialPage chose. retryLoad reloads it, and onResume falls back to it
     * when the WebView has no URL.
     */
    private var initialPageUrl: String = ""

    /** The URL the WebView most recently reported via onPageStarted. [isServerPage]
     *  compares it to [serverUrl]. */
    @Volatile private var currentPageUrl: String? = null

    // App self-update state. [readyUpdate] is a verified APK waiting on disk;
    // the pill shows it and the install only ever starts when the staff member
    // taps "Yes" on Android's own confirmation screen. [lastUpdateOfferAt]
    // throttles how often Android may ask about the same version again.
    private var readyUpdate: ReadyUpdate? = null
    /**
     * Reset to 0 when a new version finishes downloading and set each time the install screen
     * opens. mayOfferInstall uses it to throttle repeat offers.
     */
    private var lastUpdateOfferAt = 0L
    /**
     * Set at the start of every runUpdateCheck, before the network call, so a failed check still
     * counts as recent for recheckDue.
     */
    private var lastUpdateCheckAt = 0L

    /**
     * The background checker's "now, regardless of the clock" switch — fed by
     * the foreground trigger and by the connectivity return. See [startAutoUpdates].
     */
    internal val updateCheckNow = Channel<Unit>(Channel.CONFLATED)

    // When the staff member last interacted with the app; the automatic install
    // offer only happens while nobody is using it.
    private var lastUserInteractionAt = 0L

    internal var shownRefusedEdits: String? = null

    // File picker for web forms (e.g., product image upload)
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Delivers the picker result to the page's pending file input. The callback is always
     * answered, with a one-element array on RESULT_OK with data and null otherwise, and then
     * cleared.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = if (result.resultCode == RESULT_OK) result.data?.data else null
        filePathCallback?.onReceiveValue(data?.let { arrayOf(it) })
        filePathCallback = null
    }

    // Camera permission request — must be requested before WebView asks to use the camera
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result handled by WebView's PermissionRequest flow */ }

    // Voice search: the web app asks for native speech recognition through
    // AndroidSpeechBridge. Recognition needs the runtime microphone grant; the
    // pending request continues from this launcher's result.
    private val speechBridge by lazy { AndroidSpeechBridge(this, binding.webView) }
    /**
     * The language tag held across the microphone permission dialog. Null means no voice search is
     * waiting on the grant.
     */
    private var pendingVoiceSearchLanguageTag: String? = null
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val languageTag = pendingVoiceSearchLanguageTag
        // Cleared before branching, so a later unrelated permission result cannot restart
        // recognition with a stale tag.
        pendingVoiceSearchLanguageTag = null
        if (languageTag == null) return@registerForActivityResult
        if (granted) speechBridge.beginRecognition(languageTag)
        else speechBridge.notifyPermissionDenied()
    }

    /** Called from the JS bridge: native recognition needs the runtime mic grant first. */
    fun requestMicPermissionThenListen(languageTag: String, bridge: AndroidSpeechBridge) {
        // With the grant already present, recognition starts at once. Otherwise the tag is parked
        // and micPermissionLauncher resumes it with the result.
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            bridge.beginRecognition(languageTag)
        } else {
            pendingVoiceSearchLanguageTag = languageTag
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Network connectivity tracking
    private val connectivityManager by lazy {
        // Resolved on first use. It is used for capability checks and for registering
        // networkCallback in onStart.
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Written only by networkCallback, so it starts false and reads as offline until the first
     * onAvailable. It chooses the offline pill and the connection-error wording.
     */
    private var isOnline = false
    /**
     * Rebuilt by updateStatusPill and shown as a toast when the status pill is tapped.
     */
    private var lastStatusSummary = ""

    // Last time a reconnect started a sync; used to debounce connectivity flaps.
    private var lastReconnectSyncAttemptAt = 0L

    /** Returns true when the active network reports internet capability. */
    private fun hasInternetCapability(): Boolean {
        // False when there is no active network or its capabilities cannot be read. Otherwise true
        // only if the network reports the internet capability.
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Connectivity callbacks arrive off the main thread. isOnline is written directly, and all
     * view and sync work is posted with runOnUiThread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isOnline = true
            runOnUiThread {
                updateStatusPill()
                triggerSyncOnReconnect()
                // Back online means the update server can be reached again —
                // check at once instead of waiting for the background loop's
                // next wake-up.
                if (AutoUpdatePolicy.recheckDue(
                        System.currentTimeMillis(), lastUpdateCheckAt,
                    )
                ) {
                    // The channel is conflated, so trySend never suspends, and several signals
                    // before the loop wakes collapse into one check.
                    updateCheckNow.trySend(Unit)
                }
            }
        }

        // Any lost network flips the state to offline and redraws the pill. The next onAvailable
        // flips it back.
        override fun onLost(network: Network) {
            isOnline = false
            runOnUiThread { updateStatusPill() }
        }
    }

    /** Attempts a delta sync when connectivity returns. */
    private fun triggerSyncOnReconnect() {
        // A reconnect can arrive before the onCreate coroutine has built the SyncManager. In that
        // case nothing is started.
        if (!::syncManager.isInitialized) return
        val now = System.currentTimeMillis()
        // Debounce: a connectivity flap shouldn't trigger more than one attempt per minute.
        if (now - lastReconnectSyncAttemptAt < 60_000L) return
        lastReconnectSyncAttemptAt = now
        // The one-minute window is stamped before launch, so it holds even if the sync fails.
        lifecycleScope.launch { syncManager.performDeltaSync() }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Fed into mayOfferInstall, so the automatic install offer can wait until nobody has
        // touched the screen for a while.
        lastUserInteractionAt = System.currentTimeMillis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs after setContentView, because the insets controller and listener need binding.root
        // and binding.webView.
        enableImmersiveFullscreen()
        // Keep the screen on while the kiosk activity is foregrounded.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        customerDisplayManager.start()

        // Intercept the hardware Back button so the WebView can navigate back
        // within itself before the activity closes.
        onBackPressedDispatcher.addCallback(this) {
            // Back steps through the WebView history first.
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                // Disabling this callback before re-dispatching lets the default handler finish
                // the activity. While it stays enabled, the dispatch would come straight back
                // here.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }

        // Request CAMERA up front so the web page can use it when it opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The result is ignored. onPermissionRequest can grant camera to the page only if
            // Android's runtime grant already exists.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // Launch setup via coroutine so preference reads don't block the main thread.
        lifecycleScope.launch {
            // Preferences are read off the main thread. Without a configured server there is
            // nothing to show, so the activity finishes.
            val url = app.serverConfigStore.getServerUrl()
            if (url.isNullOrBlank()) {
                finish()
                return@launch
            }
            serverUrl = url

            // The API client is bound to this server URL and the token store. The same SyncManager
            // serves the whole activity lifetime.
            syncManager = SyncManager(
                api = RetrofitClient.create(serverUrl, app.secureTokenStore),
                db = app.database,
                serverConfigStore = app.serverConfigStore,
                filesDir = applicationContext.filesDir
            )

            // The order matters: setupWebView hands syncManager to the bridges, and
            // loadInitialPage runs after the WebView clients are installed so the first request is
            // intercepted.
            observeSyncState()
            setupWebView()
            setupSyncNowButton()
            setupInitialSyncButtons()
            binding.connectionRetryButton.setOnClickListener { retryLoad() }
            loadInitialPage()
            // First-run bootstrap: sync the catalog if it has never been synced.
            syncCatalogIfNeverSynced()
            // Self-update is polled in-app.
            startAutoUpdates()
        }
    }

    // -------------------------------------------------------------------------
    // Initial load
    // -------------------------------------------------------------------------

    private suspend fun loadInitialPage() {
        // A true result forces the sign-out page on this launch and rules out the cached-shell
        // path below.
        val consumedMarker = app.serverConfigStore.consumePendingPostUpdateSignOut()
        // A device that has already signed in and finished its first sync
        // restores the cached POS page when relaunched offline (see
        // [offlineShellCache]), so a staff member can start their day without
        // a signal.
        val offlineShell = !consumedMarker &&
            !hasInternetCapability() &&
            app.secureTokenStore.getToken() != null &&
            app.serverConfigStore.isInitialSyncDone() &&
            // A queued tenant switch means the local catalog is about to be
            // wiped — never show it.
            !app.serverConfigStore.isTenantSwitchPending() &&
            offlineShellCache.has(POS_SHELL_PATH)
        // Example: with no marker, no internet, a stored token, the initial sync done, no tenant
        // switch queued and a cached shell, the POS path loads. Losing any one of these conditions
        // loads the sign-in page.
        initialPageUrl = when {
            // A pending post-update sign-out wins over the cached-shell path.
            consumedMarker -> "$serverUrl/sign-out"
            offlineShell -> "$serverUrl$POS_SHELL_PATH"
            else -> "$serverUrl/sign-in"
        }
        // When offline, this POS URL is answered from offlineShellCache by shouldInterceptRequest.
        binding.webView.loadUrl(initialPageUrl)
    }

    /**
     * Caches the POS page's HTML when it finishes loading online, so a later
     * offline relaunch can restore it. A failure only means no fallback next
     * time, so it is never surfaced to the staff member.
     */
    private fun captureOfflineShellIfApplicable(url: String) {
        // A substring match, so "/dashboard/pos?tab=1" also qualifies. The capture itself always
        // fetches the POS page and stores it under the one POS_SHELL_PATH key.
        if (!url.contains(POS_SHELL_PATH)) return
        // Capture only while online. An offline load of this URL came from the cache itself.
        if (!hasInternetCapability()) return
        // A separate fetch of the POS page, not the WebView's rendered DOM; a redirected answer
        // (e.g. to the sign-in page) is not stored. execute() blocks, hence the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) { OfflineShellCapture(url, this@MainActivity).capture() }
    }

    /** When the next update check is due. */
    internal var nextUpdateCheckAt = 0L

    /**
     * The check currently running, if any. startUpdateCheck hands it to every caller while it is
     * active.
     */
    private var updateCheckJob: Job? = null

    /**
     * Starts the updater's loops while the activity is resumed: one checks and
     * downloads on schedule (or at once when [updateCheckNow] fires), the other
     * offers a ready update between sales.
     */
    private fun startAutoUpdates() {
        // The first wake-up time comes from the policy, not from a check right at startup.
        nextUpdateCheckAt = AutoUpdatePolicy.firstCheckAt(
            System.currentTimeMillis()
        )
        // The pill's tap handler is set here once, before any loop can show the pill.
        binding.updateAvailablePill.setOnClickListener { onUpdatePillTapped() }

        // Remove a downloaded APK that is already installed.
        lifecycleScope.launch { appUpdateManager.discardInstalledUpdate() }

        // While RESUMED, each pass waits until nextUpdateCheckAt or an updateCheckNow signal,
        // whichever comes first. Example: due in 5 min, a reconnect signal at minute 1 runs the
        // check then. Leaving RESUMED cancels only the wait or join. The check job itself lives in
        // lifecycleScope and keeps running.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) { autoUpdateLoop() }
        }
        // The install offer runs beside the check loop, so it never waits on the network.
        lifecycleScope.launch {
            // A separate loop tries the install offer every 60 s while resumed. It does not stop
            // for the check loop's network waits.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    // Returns at once when no update is ready or the policy forbids an offer.
                    offerUpdateBetweenSales()
                    delay(60_000L)
                }
            }
        }
    }

    /** Starts a check if one is not already running; callers share the in-flight job. */
    internal fun startUpdateCheck(): Job {
        // A finished or cancelled job is replaced. An active one is shared, so a tap and the loop
        // never run two checks.
        val running = updateCheckJob
        if (running != null && running.isActive) return running
        val job = lifecycleScope.launch { runUpdateCheck() }
        updateCheckJob = job
        return job
    }

    private suspend fun runUpdateCheck() {
        val now = System.currentTimeMillis()
        // Stamped before the network call, so onResume and onAvailable do not request another
        // check while this one is in flight.
        lastUpdateCheckAt = now
        val check = appUpdateManager.checkForUpdate(serverUrl)
        val downloadUrl = check.downloadUrl
        // No usable update: an error, no newer version, or no download URL. A ready download is
        // kept, and only the pill and the next check time change.
        if (check.error != null || !check.updateAvailable || downloadUrl == null) {
            if (check.error != null) {
                Log.i(TAG, "App update check skipped: ${check.error}")
            }
            // The pill is touched only when nothing is ready and it is showing. An error keeps a
            // tappable "failed" pill, and a clean "no update" hides it.
            if (readyUpdate == null && binding.updateAvailablePill.visibility == View.VISIBLE) {
                if (check.error != null) {
                    // Keep a failed attempt visible instead of silently hiding the pill.
                    showUpdatePill(getString(R.string.update_failed), clickable = true)
                } else {
                    binding.updateAvailablePill.visibility = View.GONE
                }
            }
            // A failed check uses the failure schedule from the policy.
            nextUpdateCheckAt = AutoUpdatePolicy
                .nextCheckAt(now, failed = check.error != null)
            return
        }
        // A blank version name falls back to the code. Example: name "" and code 42 give "42".
        val target = check.latestVersionName?.takeIf { it.isNotBlank() }
            ?: check.latestVersionCode.toString()
        // Show the download in progress unless this version is already ready.
        val firstSighting = readyUpdate?.versionCode != check.latestVersionCode
        if (firstSighting) {
            showUpdatePill(getString(R.string.update_downloading), clickable = false)
        }
        val download = appUpdateManager.download(
            downloadUrl = downloadUrl,
            expectedSha256 = check.expectedSha256,
            versionCode = check.latestVersionCode,
            versionName = target,
        )
        val update = download.update
        // Counted as a failure only when the download produced nothing and says to retry soon.
        // Other download failures use the normal schedule.
        nextUpdateCheckAt = AutoUpdatePolicy
            .nextCheckAt(now, failed = update == null && download.retrySoon)
        if (update == null) {
            Log.w(TAG, "App update download failed: ${download.error}")
            // Keep a download that already exists rather than dropping a ready update.
            val keep = readyUpdate?.takeIf { it.file.exists() }
            readyUpdate = keep
            // Order of choice: keep showing a ready update, else a tappable "failed" pill if a
            // retry is expected, else hide.
            when {
                keep != null -> showUpdatePill(
                    getString(R.string.update_ready_format, keep.versionName),
                    clickable = true,
                )
                download.retrySoon -> showUpdatePill(
                    getString(R.string.update_failed), clickable = true
                )
                else -> binding.updateAvailablePill.visibility = View.GONE
            }
            return
        }
        // A newly downloaded version may be offered again right away.
        val newSighting = readyUpdate?.versionCode != update.versionCode
        readyUpdate = update
        if (newSighting) {
            Log.i(TAG, "Update ${update.versionName} downloaded and verified: Android's install screen opens between sales")
            // Clearing the timestamp lets offerUpdateBetweenSales open the install screen for this
            // version on its next pass.
            lastUpdateOfferAt = 0L
        }
        showUpdatePill(getString(R.string.update_ready_format, update.versionName), clickable = true)
    }

    /**
     * clickable = false is used only while downloading, so taps during a download do nothing.
     */
    private fun showUpdatePill(text: String, clickable: Boolean) {
        binding.updateAvailableText.text = text
        binding.updateAvailablePill.isClickable = clickable
        binding.updateAvailablePill.visibility = View.VISIBLE
    }

    /**
     * With nothing ready, a tap starts (or joins) a check and shows "downloading". With a ready
     * update it installs only if the POS is idle, otherwise it shows a toast.
     */
    private fun onUpdatePillTapped() {
        val update = readyUpdate
        if (update == null) {
            showUpdatePill(getString(R.string.update_downloading), clickable = false)
            startUpdateCheck()
            return
        }
        lifecycleScope.launch {
            // A deliberate tap passes automatic = false, so pages outside POS and resting also
            // count as between sales.
            if (isBetweenSales(automatic = false)) openInstallScreen(update)
            else Toast.makeText(
                this@MainActivity,
                R.string.update_finish_sale_first,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Opens the install screen for a ready update when [AutoUpdatePolicy.mayOfferInstall]
     * allows it and the POS is between sales.
     */
    internal suspend fun offerUpdateBetweenSales() {
        // Reads syncManager.state, which is safe only because startAutoUpdates runs after the
        // SyncManager exists.
        val update = readyUpdate ?: return
        val now = System.currentTimeMillis()
        // The policy decides from timing, user idleness, sync activity, lifecycle state and
        // connectivity. The page check below then confirms that no sale is open.
        if (!AutoUpdatePolicy.mayOfferInstall(
                now = now,
                lastOfferedAt = lastUpdateOfferAt,
                lastInteractionAt = lastUserInteractionAt,
                syncing = syncManager.state.value.isSyncing,
                inFront = lifecycle.currentState
                    .isAtLeast(Lifecycle.State.RESUMED),
                online = hasInternetCapability(),
            )
        ) return
        if (isBetweenSales(automatic = true)) {
            Log.i(TAG, "Between sales: opening Android's install screen for update ${update.versionName}")
            openInstallScreen(update)
        }
    }

    private suspend fun openInstallScreen(update: ReadyUpdate) {
        // Stamped before install, so even a failed attempt counts toward the repeat-offer
        // throttle.
        lastUpdateOfferAt = System.currentTimeMillis()
        // A non-null result is an error message. Null means the install screen opened.
        appUpdateManager.install(update)?.let { error ->
            Log.w(TAG, "Update install screen failed to open: $error")
            // Drop the dead download so the next check fetches a fresh copy,
            // and say what happened.
            readyUpdate = null
            showUpdatePill(getString(R.string.update_failed), clickable = true)
        }
    }

    /**
     * Is the app resting between sales?
     *
     * On the POS page, yes if no popup is open and nothing is rung up. Resting
     * pages always count; any other page only counts for a deliberate tap.
     */
    private suspend fun isBetweenSales(automatic: Boolean): Boolean {
        // An automatic offer never interrupts the initial-sync overlay.
        if (automatic && binding.initialSyncOverlay.visibility == View.VISIBLE) return false

        // Uses the path only when the WebView's host equals the server's host. Pages from other
        // hosts pass null to pageKind. Unlike isServerPage, scheme and port are not compared here.
        val path = binding.webView.url
            ?.let(Uri::parse)
            ?.takeIf { it.host != null && it.host == Uri.parse(serverUrl).host }
            ?.path
        // POS pages ask the page itself, resting pages always qualify, and other pages qualify
        // only for a manual tap.
        return when (AutoUpdatePolicy.pageKind(path)) {
            AutoUpdatePolicy.PageKind.POS -> posIsIdle()
            AutoUpdatePolicy.PageKind.RESTING -> true
            AutoUpdatePolicy.PageKind.OTHER -> !automatic
        }
    }

    private suspend fun posIsIdle(): Boolean {
        // The script returns false while an element with class is-popup exists, or on any
        // exception. It returns true when window.POS is absent. Otherwise it returns true only
        // when both the products list and the order's products list read through getValue are
        // empty.
        // evaluateJavascript reports a JSON-encoded result, so a boolean true arrives as "true".
        // No answer within 3 s gives null, which counts as not idle.
        return withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine<String?> { continuation -> binding.webView.evaluateJavascript(AutoUpdatePolicy.POS_IDLE_SCRIPT, PosIdleAnswerCallback(continuation)) }
        } == "true"
    }

    // -------------------------------------------------------------------------
    // Connection error overlay
    // -------------------------------------------------------------------------

    private fun retryLoad() {
        // Reloads the first URL chosen at launch, not the page that failed.
        hideConnectionError()
        binding.webView.loadUrl(initialPageUrl)
    }

    private fun showConnectionError(message: String) {
        binding.connectionErrorMessage.text = message
        // The overlay stays up until retryLoad or the next onPageStarted hides it.
        binding.connectionErrorOverlay.visibility = View.VISIBLE
    }

    private fun hideConnectionError() {
        binding.connectionErrorOverlay.visibility = View.GONE
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onStart() {
        super.onStart()
        // Registered on start and unregistered in onStop, so isOnline keeps its last value while
        // the activity is stopped.
        val request = NetworkRequest.Builder().build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * 0 means no stop has been recorded since the last resume.
     */
    private var backgroundedAt: Long = 0L

    override fun onStop() {
        super.onStop()
        backgroundedAt = System.currentTimeMillis()

        // Flush cookies immediately so the session survives the app being backgrounded.
        try {
            // Flushing here writes the WebView session cookies to storage before the process can
            // be reclaimed in the background.
            CookieManager.getInstance().flush()
        } catch (e: Exception) {
            Log.w(TAG, "Cookie flush on background failed (non-fatal): ${e.message}")
        }

        try {
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is ignored.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            // Callback was not registered — safe to ignore
        }
    }

    override fun onResume() {
        super.onResume()

        // Every resume may request a prompt update check, whether or not the page is reloaded
        // below.
        if (AutoUpdatePolicy.recheckDue(
                System.currentTimeMillis(), lastUpdateCheckAt,
            )
        ) {
            updateCheckNow.trySend(Unit)
        }

        // Example: stopped 12 min ago gives 720 000 ms, which is at least 600 000, so the checks
        // below run. A resume with no recorded stop yields 0.
        val elapsed = if (backgroundedAt == 0L) 0L else System.currentTimeMillis() - backgroundedAt
        // Reset so that a later resume after only a pause does not reuse this time.
        backgroundedAt = 0L

        // Shorter absences leave the page alone.
        if (elapsed < SESSION_REVALIDATE_AFTER_MS) return

        // Without connectivity the page can't be validated anyway; leave the
        // WebView and its offline data as they are.
        if (!hasInternetCapability()) {
            Log.i(TAG, "Resumed after ${elapsed / 60_000}min with no connectivity — leaving the page as-is; offline data untouched.")
            return
        }

        // An authenticated page is left as-is: in-page requests refresh their
        // own session. Only the sign-in page is reloaded, so it mints a fresh
        // CSRF token before a PIN is typed.
        val pageUrl = binding.webView.url ?: initialPageUrl
        // A substring test, so any URL containing "/sign-in" counts as the sign-in page.
        if (!pageUrl.contains("/sign-in")) {
            Log.i(TAG, "Resumed after ${elapsed / 60_000}min on an authenticated page — not reloading; in-page requests refresh their own session.")
            return
        }

        Log.i(TAG, "Resumed after ${elapsed / 60_000}min on the sign-in page — reloading it so it mints a fresh session/CSRF token before anyone types a PIN.")
        // Always loads the sign-in page fresh, whatever query the old URL had.
        binding.webView.loadUrl("$serverUrl/sign-in")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Order: the display manager and speech recognition stop before the WebView they talk to
        // is destroyed.
        customerDisplayManager.stop()
        speechBridge.cancel()
        // Stop loading, detach, and release the WebView explicitly so its
        // resources can be collected.
        binding.webView.apply {
            stopLoading()
            clearHistory()
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            destroy()
        }
    }


    private fun enableImmersiveFullscreen() {
        // Content draws under the system bars, and the bars are hidden. A swipe brings them back
        // only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, binding.root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Padding the WebView by the system-bar insets keeps the page from sitting under bars
        // while they show.
        ViewCompat.setOnApplyWindowInsetsListener(binding.webView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            // Returned unconsumed, so other views still receive the insets.
            insets
        }
    }

    // -------------------------------------------------------------------------
    // WebView setup
    // -------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setupWebView() {
        binding.webView.apply {
            settings.apply {
                // JavaScript and DOM storage are required by the web app and by every bridge
                // below. Database storage is enabled too.
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Lets pages play media without a tap first.
                mediaPlaybackRequiresUserGesture = false
                // Viewport to prevent zoom-related layout shifts
                useWideViewPort = true
                loadWithOverviewMode = true
                // Cache mode: use network but allow cache
                cacheMode = WebSettings.LOAD_DEFAULT
            }

            // GPU acceleration for smoother scrolling
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Pre-rasters offscreen content to smooth scrolling, at the cost of extra memory.
            settings.offscreenPreRaster = true

            // Static and process-wide: remote debugging is off for every WebView in the app.
            WebView.setWebContentsDebuggingEnabled(false)

            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are accepted for this WebView as well as first-party ones.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Each bridge appears to page scripts as a global object under the given name.
            addJavascriptInterface(WebAppBridge(app.savedCredentialsStore), "AndroidCredentials")
            addJavascriptInterface(CustomerDisplayBridge(customerDisplayManager), "AndroidDisplayBridge")
            // A new UsbPrinterManager is made each time setupWebView runs, which is once per
            // activity instance.
            val usbPrinterManager = UsbPrinterManager(this@MainActivity)
            addJavascriptInterface(UsbPrinterBridge(usbPrinterManager), "AndroidPrinterBridge")
            addJavascriptInterface(AppInfoBridge(), "AndroidAppInfo")
            // JavaScript interface calls run on a background thread. This callback hops to the UI
            // thread so the isSyncing check and the launch happen on the main dispatcher.
            addJavascriptInterface(
                OfflineCheckoutBridge(syncManager) {
                    // Never start a second sync while one is already running.
                    runOnUiThread {
                        if (!syncManager.state.value.isSyncing) {
                            lifecycleScope.launch { WebViewSyncAction(this@MainActivity).perform() }
                        }
                    }
                },
                "AndroidOfflineCheckout",
            )
            // The same instance micPermissionLauncher resumes, so permission results reach the
            // bridge the page is using.
            addJavascriptInterface(speechBridge, "AndroidSpeechBridge")
            // CatalogBridge gets the interceptor, the isServerPage check, a sink that applies
            // live stock rows on IO once the SyncManager exists, and a hook that schedules the
            // debounced post-save sync on the UI thread.
            addJavascriptInterface(
                CatalogBridge(
                    offlineInterceptor,
                    ::isServerPage,
                    { json ->
                        if (::syncManager.isInitialized) {
                            lifecycleScope.launch(Dispatchers.IO) { pushLiveStock(json) }
                        }
                    },
                    {
                        runOnUiThread { syncSoonAfterProductSaved() }
                    },
                ),
                "AndroidCatalog",
            )
            // OfflineProductsBridge reads product and quick-form data from the offline
            // interceptor. It also gets the isServerPage check.
            addJavascriptInterface(
                OfflineProductsBridge(
                    syncManager,
                    ::isServerPage,
                    { id, edit -> offlineInterceptor.productForEdit(id, edit) },
                    { offlineInterceptor.quickProductForm()?.toString() },
                ),
                "AndroidOfflineProducts",
            )

            webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Stored in a @Volatile field because isServerPage is read from bridge
                    // threads.
                    currentPageUrl = url
                    // Hide error overlay when we start a fresh navigation attempt
                    hideConnectionError()
                }

                // Order on each finished page: flush cookies, try the token exchange, check for
                // logout, then cache the POS page.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (url != null) {
                        // Force cookie flush to disk on every navigation so session
                        // cookies survive app backgrounding.
                        try { CookieManager.getInstance().flush() } catch (e: Exception) {
                            Log.w(TAG, "Cookie flush after page load failed (non-fatal): ${e.message}")
                        }
                        handlePageFinished(url)
                        handlePossibleLogout(url)
                        // Cache the POS page HTML once it loads fresh (online)
                        // so a later offline relaunch can restore it.
                        captureOfflineShellIfApplicable(url)
                    }
                }

                // Runs on a WebView background thread. The offline POS case is checked first, the
                // interceptor second, and anything else loads normally.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Offline: serve the cached POS HTML for the POS page itself.
                    if (request != null &&
                        request.isForMainFrame &&
                        request.url.path == POS_SHELL_PATH &&
                        !hasInternetCapability()
                    ) {
                        val cached = offlineShellCache.read(POS_SHELL_PATH)
                        if (cached != null) {
                            // Served with Cache-Control no-store, so the WebView's HTTP cache does
                            // not keep the stale copy.
                            return WebResourceResponse(
                                "text/html",
                                "UTF-8",
                                200,
                                "OK",
                                mapOf("Cache-Control" to "no-store"),
                                ByteArrayInputStream(cached),
                            )
                        }
                    }
                    // Let the offline interceptor answer first; everything else
                    // falls through to normal loading.
                    return request?.let { offlineInterceptor.intercept(it) }
                        ?: super.shouldInterceptRequest(view, request)
                }

                // Returning true tells the system the app handled the dead renderer. recreate()
                // then builds a new activity with a new WebView.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // The WebView child process died; recreate the Activity
                    // instead of letting Android kill the app.
                    Log.e(TAG, "WebView render process gone (didCrash=${detail?.didCrash()}) — recreating the Activity instead of letting Android kill the app.")
                    recreate()
                    return true
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only handle top-level (main frame) load failures, not subresource failures
                    if (request != null && request.isForMainFrame) {
                        // The wording depends on the last connectivity callback: reachable network
                        // with a server error, or no network.
                        val message = if (isOnline) {
                            getString(R.string.connection_error_unreachable)
                        } else {
                            getString(R.string.connection_error_no_internet)
                        }
                        showConnectionError(message)
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // Only handle top-level (main frame) HTTP errors
                    if (request != null && request.isForMainFrame) {
                        // A missing response becomes 0 and is ignored, like any status below 500.
                        val code = errorResponse?.statusCode ?: 0
                        if (code >= 500) {
                            // 5xx from the server — surface a clear message
                            showConnectionError(getString(R.string.connection_error_unreachable))
                        }
                        // 4xx errors (e.g. 401, 403) are informational — let the web app handle them
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Never bypass certificate validation
                    Log.e(TAG, "Rejecting untrusted TLS certificate for ${error?.url}: ${error?.primaryError}")
                    // The load is cancelled rather than proceeding, and the page shows the TLS
                    // error overlay.
                    handler?.cancel()
                    showConnectionError(getString(R.string.connection_error_ssl))
                }
            }

            webChromeClient = object : WebChromeClient() {
                // Handle file input requests (e.g., product image upload)
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallbackParam: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Kept until fileChooserLauncher's result answers and clears it.
                    filePathCallback = filePathCallbackParam
                    // Use the page's own chooser intent, or a plain GET_CONTENT picker.
                    val intent = fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
                    fileChooserLauncher.launch(intent)
                    // Returning true tells the WebView the app will answer the callback.
                    return true
                }

                // Grant the resources that pages of the signed-in server ask for.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    if (request == null) return
                    // Everything requested is granted only to the server's own origin (scheme,
                    // host, port), and every other origin is denied. Camera and microphone still
                    // need Android's runtime grant.
                    if (isServerOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Session / token handling
    // -------------------------------------------------------------------------

    private fun handlePageFinished(url: String) {
        // Only dashboard URLs, meaning a signed-in web session, can yield a token exchange.
        if (!url.contains("/dashboard")) return

        lifecycleScope.launch {
            // Nothing to do — token already stored and no pending logout to finish.
            if (app.secureTokenStore.getToken() != null &&
                !app.serverConfigStore.isPendingLogoutClear()
            ) return@launch

            // A missing cookie header ends quietly. A missing XSRF cookie throws into the catch
            // below and is logged. Either way the next dashboard load tries again.
            try {
                val cookieHeader = CookieManager.getInstance().getCookie(serverUrl)
                if (cookieHeader != null) {
                    val xsrfToken = extractXsrfToken(cookieHeader)
                    if (xsrfToken != null) {
                        // A fresh client is built because no native token exists yet. The web
                        // session is proven with the cookies, origin and XSRF header.
                        val api = RetrofitClient.create(serverUrl, app.secureTokenStore)
                        val origin = "$serverUrl/"
                        val response = api.exchangeToken(
                            cookieHeader = cookieHeader,
                            origin = origin,
                            xsrfToken = xsrfToken,
                            body = ExchangeTokenRequest(deviceName = Build.MODEL)
                        )
                        // Checked before the token is stored. TenantSwitchBlockedException skips
                        // storing it, so the early return above does not fire and the next
                        // dashboard load repeats the check.
                        syncManager.ensureTenantConsistency(
                            response.data.companyId,
                            response.data.storeId
                        )
                        // From here the early return above skips future exchanges, unless a
                        // pending logout clear is still flagged.
                        app.secureTokenStore.setToken(response.data.token.plainTextToken)
                        // Reset the offline order history's access for this user; best-effort.
                        runCatching {
                            syncManager.forgetHistoryAccess(response.data.token.userId())
                        }.onFailure {
                            Log.w(TAG, "Could not reset the offline order history's access", it)
                        }
                        // The user is signed in again, so the deferred logout clear is dropped.
                        app.serverConfigStore.setPendingLogoutClear(false)

                        // The first sync is done, so nothing runs. With a ready catalog, a
                        // background delta sync runs. Otherwise the full sync runs with the
                        // overlay, inside this coroutine.
                        if (app.serverConfigStore.isInitialSyncDone()) {
                            // First sync already done — nothing to download again.
                        } else if (syncManager.isCatalogReady()) {
                            // The catalog is already in the local database; only a delta runs.
                            launch { syncManager.performDeltaSync() }
                        } else {
                            // Never caught up: run the full download with visible progress.
                            runInitialSync()
                        }
                    } else {
                        throw IllegalStateException("XSRF-TOKEN cookie missing from WebView session")
                    }
                }
            } catch (e: SyncManager.TenantSwitchBlockedException) {
                // A blocked switch leaves the device without a token for this session, so the new
                // tenant's data is not loaded over the old one.
                Log.w(TAG, "Blocked a tenant switch on this device: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Token exchange failed, will retry on next navigation", e)
            }
        }
    }

    /**
     * A sign-in URL with no stored native token is only an ordinary visit and changes nothing.
     */
    private fun handlePossibleLogout(url: String) {
        // Returning to the sign-in route with a native session means the user logged out.
        if (url.contains("/sign-in")) {
            lifecycleScope.launch {
                if (app.secureTokenStore.getToken() == null) return@launch
                // Forget the order history's access before any deferral can return.
                runCatching { syncManager.forgetHistoryAccess(signedInUserId = null) }.onFailure {
                    Log.w(TAG, "Could not forget the offline order history's access", it)
                }
                try {
                    // Example: 3 unsynced sales on the first sign-out show a dialog and set the
                    // flag. A second sign-out while the flag is set stays silent. A null result
                    // only sets the flag, and zero or fewer means local state was cleared.
                    val pendingSales = syncManager.clearLocalTenantStateIfNoActionableSales(
                        keepCatalog = true,
                        extraCleanup = { PossibleLogoutClear(this@MainActivity).clear() },
                    )
                    when {
                        pendingSales == null -> app.serverConfigStore.setPendingLogoutClear(true)
                        pendingSales <= 0 -> Log.i(TAG, "WebView returned to /sign-in with an active native session — cleared local tenant state.")
                        !app.serverConfigStore.isPendingLogoutClear() -> {
                            Log.w(TAG, "WebView returned to /sign-in with $pendingSales unsynced sale(s) — deferring local cache clear until they upload.")
                            showPendingSalesLogoutWarning(pendingSales)
                            app.serverConfigStore.setPendingLogoutClear(true)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fully clear local state on logout", e)
                }
            }
        }
    }

    private fun showPendingSalesLogoutWarning(count: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.pending_sales_logout_title)
            .setMessage(getString(R.string.pending_sales_logout_message, count))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Called from observeSyncState each time the sync goes idle with an empty upload queue. It
     * retries the held-back clear while the flag is set. This method never resets the flag itself.
     */
    internal fun finishDeferredLogoutIfNeeded() {
        // The idle state is published while the ending sync still holds its lock, so the clear is
        // posted to run after that sync has returned; an immediate start would find the lock busy.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!app.serverConfigStore.isPendingLogoutClear()) return@launch
            try {
                val pendingSales = syncManager.clearLocalTenantStateIfNoActionableSales(
                    keepCatalog = true,
                    extraCleanup = { DeferredLogoutClear(this@MainActivity).clear() },
                )
                // Zero means the clear went through this time.
                if (pendingSales == 0) {
                    Log.i(TAG, "Deferred logout: pending queue is now empty — completed the clear held back earlier.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to complete deferred logout clear", e)
            }
        }
    }

    /**
     * Example: "a=1; XSRF-TOKEN=abc%3D; b=2" gives "abc=". The split limit of 2 keeps any "="
     * inside the value, and the value is then percent-decoded. With no such cookie the result is
     * null.
     */
    private fun extractXsrfToken(cookieHeader: String): String? {
        return cookieHeader.split(";")
            .map { it.trim() }
            .find { it.startsWith("XSRF-TOKEN=") }
            ?.split("=", limit = 2)
            ?.getOrNull(1)
            ?.let { URLDecoder.decode(it, "UTF-8") }
    }

    // -------------------------------------------------------------------------
    // First-run bootstrap
    // -------------------------------------------------------------------------

    /**
     * Online, signed-in devices whose catalog is not ready yet either resume an
     * interrupted first download or run a delta sync.
     */
    private fun syncCatalogIfNeverSynced() {
        lifecycleScope.launch {
            // Guards in order: online with a token, no tenant switch queued, and a catalog not yet
            // ready.
            if (!hasInternetCapability() || app.secureTokenStore.getToken() == null) return@launch
            if (app.serverConfigStore.isTenantSwitchPending()) return@launch
            if (syncManager.isCatalogReady()) return@launch
            // Only an interrupted first download takes the overlay path. Other not-ready catalogs
            // get a delta sync.
            if (!app.serverConfigStore.isInitialSyncDone() &&
                syncManager.isCatalogDownloadInterrupted()
            ) {
                // Interrupted catalog → run initial sync (resumes from checkpoint).
                runInitialSync()
                return@launch
            }
            syncManager.performDeltaSync(false)
        }
    }

    // -------------------------------------------------------------------------
    // Manual / foreground sync trigger
    // -------------------------------------------------------------------------

    private fun setupInitialSyncButtons() {
        // Runs the initial sync again. It does nothing while one is still running.
        binding.initialSyncRetry.setOnClickListener {
            lifecycleScope.launch { runInitialSync() }
        }
        // Hides the overlay and marks it dismissed, so the running sync does not pop its result
        // screen back up.
        binding.initialSyncContinue.setOnClickListener {
            initialSyncDismissed = true
            binding.initialSyncOverlay.visibility = View.GONE
        }
    }

    /**
     * Read and written only on the main dispatcher of lifecycleScope. The check and set in
     * runInitialSync therefore never interleave.
     */
    private var initialSyncRunning = false
    private var initialSyncDismissed = false

    /**
     * The pending post-save sync. Each new save cancels it and starts the delay again.
     */
    private var productSavedSync: Job? = null

    /**
     * Runs the first full sync behind a visible progress overlay. Non-reentrant.
     */
    internal suspend fun runInitialSync() {
        // A second call while one runs returns at once, and the overlay stays as it is.
        if (initialSyncRunning) return
        initialSyncRunning = true
        initialSyncDismissed = false
        showInitialSyncRunning()

        val progress = InitialSyncCounts()
        // Renders every state emission for this run. It is cancelled on both the normal and the
        // throwing path.
        val collectProgress = lifecycleScope.launch {
            syncManager.state.collect { syncState ->
                renderInitialSyncProgress(syncState, progress)
            }
        }
        val hasData: Boolean
        try {
            var outcome = syncManager.performInitialSync()
            // null means another sync holds the way; wait for it to settle and try again.
            while (outcome == null) {
                binding.initialSyncMessage.text = getString(R.string.initial_sync_waiting)
                // Waits until the other work has failed, or is idle with nothing left to upload.
                // After a 500 ms pause it asks again.
                syncManager.state.first {
                    it.lastError != null || (!it.isSyncing && it.pendingUploadCount == 0)
                }
                delay(500)
                outcome = syncManager.performInitialSync()
            }
            hasData = outcome
        } catch (t: Throwable) {
            // Flags and collector are cleaned up before rethrowing, so cancellation or a failure
            // does not leave the guard stuck on.
            collectProgress.cancel()
            initialSyncRunning = false
            throw t
        }
        collectProgress.cancel()
        initialSyncRunning = false
        // The staff member left the running screen — leave their screen alone.
        if (initialSyncDismissed) return
        if (hasData) {
            showInitialSyncDone(syncManager.localProductCount())
        } else {
            showInitialSyncFailed(progress)
        }
    }

    private fun showInitialSyncRunning() {
        binding.initialSyncOverlay.visibility = View.VISIBLE
        binding.initialSyncTitle.text = getString(R.string.initial_sync_title)
        binding.initialSyncMessage.text = getString(R.string.initial_sync_message)
        // Shows a "connecting" line until the first catalog count arrives.
        binding.initialSyncCounts.text =
            getString(R.string.initial_sync_connecting)
        binding.initialSyncProgress.visibility = View.VISIBLE
        binding.initialSyncProgress.isIndeterminate = true
        binding.initialSyncRetry.visibility = View.GONE
        binding.initialSyncContinue.visibility = View.VISIBLE
    }

    /**
     * Grouped by the default locale. In an English locale 12345 becomes "12,345".
     */
    private fun formatCount(count: Int): String =
        NumberFormat.getIntegerInstance().format(count)

    /** Catalog counts seen during the first sync, and whether it resumed earlier work. */
    internal class InitialSyncCounts {
        // Null until the sync first reports a catalog count.
        var received: Int? = null
        var total: Int? = null
        // Set once, from the first reported count, and never changed afterwards.
        var resumed: Boolean? = null

        // Example: 500 of 500 gives true, 499 of 500 gives false, and an unknown total gives
        // false.
        val productsComplete: Boolean
            get() = received?.let { count -> total?.let { count >= it } } == true
    }

    internal fun renderInitialSyncProgress(
        state: SyncState,
        counts: InitialSyncCounts,
    ) {
        val received = state.catalogReceived
        if (received != null) {
            // A first count above zero means earlier progress is being resumed. Example: a first
            // report of 1200 sets true, a first report of 0 sets false for the rest of the run.
            if (counts.resumed == null) counts.resumed = received > 0
            counts.received = received
            // A missing total in this emission keeps the last known one.
            counts.total = state.catalogTotal ?: counts.total
        }
        if (counts.resumed == true) {
            binding.initialSyncMessage.text = getString(R.string.initial_sync_resuming)
        }
        val total = counts.total
        // A bar appears when this emission has both a count and a positive total. A count alone
        // gives text only. No count, still syncing and products complete means the sync has moved
        // on to other data.
        when {
            received != null && total != null && total > 0 -> {
                binding.initialSyncCounts.text = getString(
                    R.string.initial_sync_products_counted,
                    formatCount(received),
                    formatCount(total),
                )
                binding.initialSyncProgress.isIndeterminate = false
                binding.initialSyncProgress.max = total
                // Capped at total, so a count that runs past the total still shows a full bar.
                binding.initialSyncProgress.progress = minOf(received, total)
            }
            received != null && received > 0 ->
                binding.initialSyncCounts.text =
                    getString(R.string.initial_sync_products_count, formatCount(received))
            received == null && state.isSyncing && counts.productsComplete -> {
                binding.initialSyncCounts.text = getString(R.string.initial_sync_other_data)
                binding.initialSyncProgress.isIndeterminate = true
            }
        }
    }

    private fun showInitialSyncDone(products: Int) {
        binding.initialSyncTitle.text = getString(R.string.initial_sync_done)
        binding.initialSyncMessage.text = ""
        binding.initialSyncCounts.text =
            getString(R.string.initial_sync_ready_count, formatCount(products))
        binding.initialSyncProgress.isIndeterminate = false
        binding.initialSyncProgress.max = 1
        binding.initialSyncProgress.progress = 1
        binding.initialSyncRetry.visibility = View.GONE
        binding.initialSyncContinue.visibility = View.GONE
        // Brief confirmation, then the staff member is in the POS.
        binding.initialSyncOverlay.postDelayed({
            // Hides after 1.5 s unless another initial sync has started meanwhile.
            if (!initialSyncRunning) binding.initialSyncOverlay.visibility = View.GONE
        }, 1500)
    }

    private suspend fun showInitialSyncFailed(progress: InitialSyncCounts) {
        val snapshot = syncManager.state.value
        // A failure message always names the cause.
        val reason = snapshot.lastError?.take(160)?.trim()?.ifEmpty { null } ?: "unknown error"
        val catalogReady = syncManager.isCatalogReady()
        binding.initialSyncTitle.text = getString(R.string.initial_sync_failed_title)
        // Priority: no internet, then an expired session, then a failure after the catalog was
        // ready, then a generic failure with the reason.
        binding.initialSyncMessage.text = when {
            !hasInternetCapability() -> getString(R.string.initial_sync_failed_no_internet)
            snapshot.authExpired -> getString(R.string.initial_sync_failed_auth)
            catalogReady -> getString(R.string.initial_sync_failed_after_products, reason)
            else -> getString(R.string.initial_sync_failed_generic, reason)
        }
        // Show how many products were saved locally before the failure.
        val downloaded = if (catalogReady) 0 else syncManager.localProductCount()
        // With nothing saved the line is blank. With a known total it reads "saved of total",
        // otherwise just the saved count.
        binding.initialSyncCounts.text = when {
            downloaded <= 0 -> ""
            progress.total != null && progress.total!! > 0 ->
                getString(
                    R.string.initial_sync_saved_counted,
                    formatCount(downloaded),
                    formatCount(progress.total!!),
                )
            else -> getString(
                R.string.initial_sync_saved_count,
                formatCount(downloaded),
            )
        }
        // The bar shows only with saved products and a positive total, otherwise it is hidden.
        if (downloaded > 0 && progress.total != null && progress.total!! > 0) {
            binding.initialSyncProgress.isIndeterminate = false
            binding.initialSyncProgress.max = progress.total!!
            binding.initialSyncProgress.progress = minOf(downloaded, progress.total!!)
        } else {
            // No usable total — hide the bar.
            binding.initialSyncProgress.visibility = View.GONE
        }
        // Both Retry and Continue are offered after a failure.
        binding.initialSyncRetry.visibility = View.VISIBLE
        binding.initialSyncContinue.visibility = View.VISIBLE
    }

    /**
     * True when the page on screen is served by the signed-in server: same
     * origin (scheme, host and port).
     */
    internal fun isServerPage(): Boolean {
        // Null before the first onPageStarted. Uri.getPort is -1 without an explicit port, so a
        // page on "host:443" does not match a server URL given as just "host".
        val pageUrl = currentPageUrl ?: return false
        val page = Uri.parse(pageUrl)
        val server = Uri.parse(serverUrl)
        return page.scheme == server.scheme && page.host != null
            && page.host == server.host && page.port == server.port
    }

    /** True when [origin] has the signed-in server's scheme, host and port. */
    private fun isServerOrigin(origin: Uri?): Boolean {
        // Used for WebView permission requests, with the same scheme, host and port rule as
        // isServerPage.
        if (origin == null) return false
        val server = Uri.parse(serverUrl)
        return origin.scheme == server.scheme && origin.host != null
            && origin.host == server.host && origin.port == server.port
    }

    /**
     * Schedules a delta sync shortly after a product is saved. Each save restarts
     * the wait; once started, the sync itself is not cancelled.
     */
    private fun syncSoonAfterProductSaved() {
        // Example: saves at t=0 and t=2 s. The first wait is cancelled, and the sync starts at
        // about t=5 s, after any running sync finishes.
        if (!::syncManager.isInitialized) return
        productSavedSync?.cancel()
        productSavedSync = lifecycleScope.launch {
            delay(PRODUCT_SAVED_SYNC_DELAY_MS)
            syncManager.state.first { !it.isSyncing }
            withContext(NonCancellable) { deltaSyncAfterProductSaved() }
        }
    }

    private fun setupSyncNowButton() {
        // Tapping the status pill shows its summary and starts a sync unless one is running.
        binding.syncStatusButton.setOnClickListener {
            // The toast shows the last summary built by updateStatusPill. A tap during a sync only
            // shows it.
            Toast.makeText(this, lastStatusSummary, Toast.LENGTH_SHORT).show()
            if (syncManager.state.value.isSyncing) return@setOnClickListener
            lifecycleScope.launch { SyncNowAction(this@MainActivity).perform() }
        }
    }

    /** Collects [syncManager].state and drives the status pill. */
    private fun observeSyncState() {
        // Every state emission redraws the pill and toasts a new refused-edit message. When the
        // sync is idle with nothing to upload, a deferred logout clear gets another try.
        lifecycleScope.launch {
            syncManager.state.collect(SyncStateCollector(this@MainActivity))
        }
    }

    internal fun updateStatusPill() {
        if (!::syncManager.isInitialized) return
        val state = syncManager.state.value

        // Priority: expired session, then syncing, then offline, then online. An expired session
        // shows the offline colour with its own text.
        val (dotColor, statusText) = when {
            state.authExpired -> {
                R.color.status_offline to
                    getString(R.string.sync_status_auth_expired)
            }
            state.isSyncing -> {
                R.color.status_syncing to
                    getString(R.string.sync_status_syncing)
            }
            !isOnline -> {
                R.color.status_offline to
                    getString(R.string.sync_status_offline)
            }
            else -> {
                R.color.status_online to
                    getString(R.string.sync_status_online)
            }
        }

        (binding.syncStatusDot.background as? GradientDrawable)
            ?.setColor(ContextCompat.getColor(this, dotColor))
        val ageSuffix = state.lastSyncAt?.let { " · Synced ${minutesAgo(it)}" } ?: ""
        val pendingSuffix = if (state.pendingUploadCount > 0) {
            " · ${state.pendingUploadCount} pending"
        } else {
            ""
        }
        val refusedSuffix = state.refusedEdits?.let { " · $it" } ?: ""
        // Example: the online text followed by " · Synced 5m ago · 2 pending", plus the
        // refused-edits text when present.
        lastStatusSummary = statusText + ageSuffix + pendingSuffix + refusedSuffix
    }

    private fun minutesAgo(epochMillis: Long): String {
        // Integer division: 119 s gives 1, which reads "1m ago". Under a minute, or a timestamp in
        // the future, reads "just now".
        val minutes = (System.currentTimeMillis() - epochMillis) / 60_000
        return if (minutes <= 0) "just now" else "${minutes}m ago"
    }
}
