package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.ApiService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class SyncManager(
    internal val api: ApiService,
    internal val db: AppDatabase,
    internal val serverConfigStore: ServerConfigStore,
    filesDir: File,
    internal val historyWaitForIdle: suspend (Long) -> Boolean = { _ -> true },
    private val historyPause: suspend (Long) -> Unit = { delay(it) },
    internal val historyWaitBudgetMs: Long = HISTORY_WAIT_BUDGET_MS,
) {

    companion object {
        private const val CATALOG_DOWNLOAD = "catalog_download"
        private const val CATALOG_OWNER = "catalog_owner"
        /**
         * 300_000 ms is 5 minutes; 3_600_000 below is 1 hour.
         */
        private const val HISTORY_FAILED_RETRY_MS = 300_000L
        private const val HISTORY_MISSING_RETRY_MS = 3_600_000L
        private const val HISTORY_WAIT_BUDGET_MS = 40_000L
        private const val LIVE_STOCK_KEEP_MS = 1_800_000L
        private const val MAX_LIVE_STOCK_ROWS = 5000
        private const val PEOPLE_REFRESH = "people_refresh"
        /**
         * 21_600_000 ms is 6 hours; the 1_800_000 above is 30 minutes.
         */
        private const val PEOPLE_REFRESH_EVERY_MS = 21_600_000L
        const val QUICK_PRODUCT_FORM = "quick_product_form"
        private const val RESTORE_PAGE_SIZE = 50
        private const val SQL_CHUNK = 500
        private const val TAG = "SyncManager"
        private const val WAITING_FOR_PRODUCT_MS = 30_000L

        @Volatile
        private var historyAccessEpoch: Long = 0L

        @Volatile
        private var historyRetryAtMs: Long = 0L

        private val UUID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        // Códigos HTTP con los que una edición se reintenta.
        private val RETRIED_EDIT_CODES = setOf(408, 409, 429)

        private val STORED_TIMESTAMP = Regex("^\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}")

        /**
         * These locks live in the companion, so they serialize work across all instances, not per
         * instance.
         */
        private val historyAccessGuard = Mutex()
        private val syncMutex = Mutex()
        private val queueGuard = Mutex()

        // Estado compartido por todas las instancias.
        private val sharedState = MutableStateFlow(SyncState())

        private val catalogRetry = CatalogRetryPolicy()
    }

    @Volatile
    private var catalogPullStartedAtMs: Long = 0L

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    internal val catalogDownloadAdapter: JsonAdapter<CatalogDownload> =
        moshi.adapter(CatalogDownload::class.java)
    internal val historyStateAdapter: JsonAdapter<HistoryState> =
        moshi.adapter(HistoryState::class.java)
    internal val historyDownloadAdapter: JsonAdapter<HistoryDownload> =
        moshi.adapter(HistoryDownload::class.java)
    private val historyAccessAdapter: JsonAdapter<HistoryAccess> =
        moshi.adapter(HistoryAccess::class.java)
    private val imageCacheManager = ImageCacheManager(db, filesDir)
    // Backed by the companion's flow, so every SyncManager instance reads and writes one shared
    // sync state.
    private val _state: MutableStateFlow<SyncState> = sharedState
    val state: StateFlow<SyncState> = _state.asStateFlow()
    private val liveStock = ConcurrentHashMap<Long, LiveStockReading>()

    // Sube primero lo pendiente y luego descarga catálogo, ajustes y personas.
    // El estado de sincronización se cierra siempre, también ante errores.
    suspend fun performInitialSync(automatic: Boolean = false): Boolean = withSyncLock {
        try {
            _state.value = _state.value.copy(syncing = true, error = null)
            // Uploads run before the retry gate, so pending changes go out even when the pull is
            // postponed.
            val authExpired = uploadPendingFirst()
            // Only automatic runs are throttled by the retry policy; manual runs always attempt
            // the pull.
            if (automatic && !catalogRetry.mayRunAutomatically()) {
                onPullPostponed(authExpired)
                return@withSyncLock false
            }
            val succeeded = try {
                val companyId = requireCompanyId()
                syncCatalog(companyId)
                syncSettings()
                syncPeople(companyId, true)
                // Marked done only after catalog, settings and people all succeed.
                serverConfigStore.setInitialSyncDone()
                catalogRetry.onSuccess()
                onSyncSucceeded(authExpired)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                catalogRetry.onFailure()
                onSyncFailed(e, authExpired)
                false
            }
            succeeded
        } finally {
            endSyncing()
        }
    }
}
