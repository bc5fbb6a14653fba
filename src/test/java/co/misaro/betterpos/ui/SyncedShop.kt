package co.misaro.betterpos.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.SecureTokenStore
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.prefs.dataStore
import co.misaro.betterpos.data.remote.RetrofitClient
import co.misaro.betterpos.stubs.StubBackend
import co.misaro.betterpos.sync.SyncManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * The stub backend, and the app signed in to it as MainActivity does it (tenant check, token, user), with Room filled
 * by SyncManager's own sync. The interceptor and AndroidCatalog are built with MainActivity's arguments (the stock sink
 * is MainActivity.pushLiveStock's body); [online] plays the device's network, [serverPage] whether the page on screen is
 * the server's.
 */
internal class SyncedShop(history: Boolean = false, seed: String = StubBackend.defaultSeed()) {
    val backend = StubBackend(seed)
    val url = backend.start(0)
    val app = RuntimeEnvironment.getApplication()
    // What BetterPosApplication holds for MainActivity.
    val database = AppDatabase.getInstance(app)
    val serverConfigStore = ServerConfigStore(app)
    val secureTokenStore = SecureTokenStore(app)
    var online = false
    var serverPage = true

    val syncManager: SyncManager
    val interceptor: PosOfflineInterceptor
    val catalog: CatalogBridge

    init {
        runBlocking(Dispatchers.IO) {
            // AppDatabase and DataStore are process-wide: start from empty ones.
            database.clearAllTables()
            app.dataStore.edit { it.clear() }
            serverConfigStore.setServerUrl(url)
        }
        syncManager = SyncManager(RetrofitClient.create(url, secureTokenStore), database, serverConfigStore, app.filesDir)
        runBlocking {
            // The seed's admin (user 1) of company 1, store 1.
            syncManager.ensureTenantConsistency(1L, 1L)
            secureTokenStore.setToken(backend.issueToken("admin"))
            syncManager.forgetHistoryAccess(1L)
            check(syncManager.performInitialSync() == true) { "initial sync: ${syncManager.state.value.lastError}" }
            if (history) syncManager.performDeltaSync(automatic = false, syncNow = true)
        }
        interceptor = PosOfflineInterceptor(database, serverConfigStore) { online }
        // The stock sink is what MainActivity.pushLiveStock does.
        catalog = CatalogBridge(interceptor, { serverPage }, { json -> runBlocking { runCatching { syncManager.applyLiveStock(json) } } }, {})
    }

    /** The page's GET, as the WebView hands it to shouldInterceptRequest. */
    fun get(path: String) = interceptor.intercept(request(Uri.parse(url + path)))

    /** status and body of an intercepted answer, or null when it goes to the network. */
    fun answer(path: String): Pair<Int, String>? =
        get(path)?.let { it.statusCode to it.data.readBytes().toString(Charsets.UTF_8) }

    fun json(path: String): JSONObject = JSONObject(answer(path)!!.second)

    fun stop() = backend.stop()

    companion object {
        fun request(uri: Uri, method: String = "GET") = object : WebResourceRequest {
            override fun getUrl() = uri
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
