package co.misaro.betterpos.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.R
import co.misaro.betterpos.data.prefs.dataStore
import co.misaro.betterpos.stubs.StubBackend
import co.misaro.betterpos.sync.CatalogRetryPolicy
import co.misaro.betterpos.sync.SyncManager
import co.misaro.betterpos.sync.SyncState
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

/**
 * The app as Android runs it here: the manifest's Application, the launcher activity and what it
 * starts, with the stub backend as the shop's server. The test plays the device (network) and the
 * web page (page loads, cookies, bridge calls) through Robolectric's shadows.
 */
class AppRun(seed: String = StubBackend.defaultSeed()) {
    val backend = StubBackend(seed)
    val url: String = backend.start()
    val app = RuntimeEnvironment.getApplication() as BetterPosApplication
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val crashes = mutableListOf<Throwable>()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val started = mutableListOf<ActivityController<*>>()

    init {
        // The first-run default of the server screen points at the stub, never at the build's address.
        System.setProperty(ServerConfigActivity.DEFAULT_SERVER_URL_PROPERTY, url)
        // DataStore and the database are process-wide: start from an empty app.
        runBlocking {
            app.dataStore.edit { it.clear() }
            withContext(Dispatchers.IO) { app.database.clearAllTables() }
        }
        CookieManager.getInstance().removeAllCookies(null)
        resetSyncManager()
        // An uncaught exception fails the test instead of ending the test JVM through CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        online(true)
    }

    fun close() {
        // A sync that outlived its test would hold SyncManager's process-wide locks for good.
        waitUntil("the syncs' end") { quiet() }
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
        backend.stop()
        resetSyncManager()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        System.clearProperty(ServerConfigActivity.DEFAULT_SERVER_URL_PROPERTY)
        synchronized(crashes) { crashes.firstOrNull()?.let { throw AssertionError("Uncaught exception", it) } }
    }

    /** SyncManager keeps its state and the catalog and history back-offs process-wide: each run starts and leaves them fresh. */
    private fun shared(name: String) = SyncManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
    private fun locks() = listOf("syncMutex", "queueGuard").map { shared(it) as Mutex }

    /** No sync, clear or queueing holds SyncManager's locks. */
    fun quiet() = locks().none { it.isLocked }

    private fun resetSyncManager() {
        @Suppress("UNCHECKED_CAST")
        (shared("sharedState") as MutableStateFlow<SyncState>).value = SyncState()
        (shared("catalogRetry") as CatalogRetryPolicy).onSuccess()
        SyncManager::class.java.getDeclaredField("historyRetryAtMs").apply { isAccessible = true }.setLong(null, 0L)
    }

    /** Runs what is due on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread (its clock going on as on a device) and the app's background work run until [done] (20 s at most). */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(2_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            synchronized(crashes) { crashes.firstOrNull()?.let { throw AssertionError("Uncaught exception", it) } }
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** The device's network comes or goes; the app's network callbacks hear of it. */
    fun online(on: Boolean) {
        val shadow = shadowOf(connectivity)
        val before = connectivity.activeNetwork
        if (on) {
            shadow.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
                ),
            )
            val network = connectivity.activeNetwork!!
            shadow.setNetworkCapabilities(
                network,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                },
            )
            shadow.networkCallbacks.forEach { it.onAvailable(network) }
        } else {
            shadow.setActiveNetworkInfo(null)
            if (before != null) shadow.networkCallbacks.forEach { it.onLost(before) }
        }
        idle()
    }

    /** Starts the app from the manifest's launcher activity. */
    fun launchServerScreen(): ServerConfigActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(ServerConfigActivity::class.java, launcher).also { started += it }.setup().get()
    }

    /** The activity the app asked Android to start next, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts [intent]'s MainActivity as Android would and waits for its first page. */
    fun startMain(intent: Intent): MainActivity {
        val callbacks = shadowOf(connectivity).networkCallbacks.toSet()
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).also { started += it }.setup().get()
        // As Android does, a newly registered network callback hears of the network that is up.
        connectivity.activeNetwork?.let { network ->
            (shadowOf(connectivity).networkCallbacks - callbacks).forEach { it.onAvailable(network) }
        }
        waitUntil("MainActivity's first page") { shadowOf(main.webView).lastLoadedUrl != null }
        return main
    }

    /**
     * Launches the app from its launcher activity and follows it to MainActivity: straight away with a
     * stored server, after connecting to the default (the stub) on a first run.
     */
    fun launchMain(): MainActivity {
        val server = launchServerScreen()
        var intent: Intent? = null
        waitUntil("MainActivity started") { intent = nextStarted(); intent != null }
        assertTrue(server.isFinishing)
        return startMain(intent!!)
    }

    /** The web page's part: the page at [path] started and finished loading. */
    fun pageLoaded(main: MainActivity, path: String) {
        val page = "$url$path"
        main.webView.loadUrl(page)
        val client = shadowOf(main.webView).webViewClient
        client.onPageStarted(main.webView, page, null)
        client.onPageFinished(main.webView, page)
        idle()
    }

    /**
     * Signs [username] in on the web page: the stub's session and XSRF cookies, then the POS page
     * finishes loading; by default until the initial sync that follows has ended.
     */
    fun signIn(main: MainActivity, username: String = "admin", awaitSync: Boolean = true) {
        backend.signInCookies(username).split("; ").forEach { CookieManager.getInstance().setCookie(url, it) }
        pageLoaded(main, "/dashboard/pos")
        if (!awaitSync) return
        waitUntil("the initial sync") { runBlocking { app.serverConfigStore.isInitialSyncDone() } }
        waitUntil("the sync's end") { !main.syncManager.state.value.isSyncing }
    }

    /**
     * The staff member answers [activity]'s latest runtime-permission request as Android's dialog
     * returns it; gives the permissions asked for.
     */
    fun answerPermissions(activity: Activity, grant: Boolean): List<String> {
        val shadow = shadowOf(activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadow.receiveResult(
            request, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
        idle()
        return names.toList()
    }

    /** The request the WebView would send for [path] (a main-frame GET). */
    fun request(path: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("${this@AppRun.url}$path")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
    fun shown(activity: MainActivity, id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The colour of the status pill's dot. */
    fun dotColour(main: MainActivity): Int =
        (main.findViewById<View>(R.id.syncStatusDot).background as GradientDrawable).color!!.defaultColor

    fun colour(id: Int): Int = app.getColor(id)

    fun token(): String? = app.secureTokenStore.getToken()
}

internal val MainActivity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
internal val WebView.shadow: ShadowWebView get() = shadowOf(this)
