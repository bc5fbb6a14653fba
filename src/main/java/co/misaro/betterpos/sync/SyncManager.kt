package co.misaro.betterpos.sync

import android.util.Log
import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.CategoryEntity
import co.misaro.betterpos.data.local.entities.CustomerEntity
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.local.entities.PendingProductEntity
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity
import co.misaro.betterpos.data.local.entities.ProductAltBarcodeEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.local.entities.StoreSettingEntity
import co.misaro.betterpos.data.local.entities.SupplierEntity
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.local.entities.TaxEntity
import co.misaro.betterpos.data.local.entities.TaxGroupEntity
import co.misaro.betterpos.data.local.entities.UnitEntity
import co.misaro.betterpos.data.local.entities.UserEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.ApiService
import co.misaro.betterpos.data.remote.CategoryDeltaDto
import co.misaro.betterpos.data.remote.CreateOrderRequest
import co.misaro.betterpos.data.remote.OfflineSalePayload
import co.misaro.betterpos.data.remote.OrderProductRequest
import co.misaro.betterpos.data.remote.PaginatedResponse
import co.misaro.betterpos.data.remote.ProductDeltaDto
import co.misaro.betterpos.data.remote.ResourceDiff
import co.misaro.betterpos.data.remote.SyncChangesResponse
import co.misaro.betterpos.data.remote.TaxDto
import co.misaro.betterpos.data.remote.TaxGroupDto
import co.misaro.betterpos.data.remote.UnitDto
import co.misaro.betterpos.data.remote.UnitQuantityDeltaDto
import co.misaro.betterpos.data.remote.UserDto
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/**
 * Orchestrates sync runs for the POS: coordinates the sync between this device and the cloud.
 *
 * Concurrency: two overlapping runs are coalesced — if a sync is already in flight
 * the second caller bails out.
 *
 * Pulls only what changed since the last successful sync: a read can carry
 * `{"<column>":"<timestamp>"}` as its filter. A first run (no bookmark yet) sends no filter,
 * so the server returns everything. [bookmarkResource] advances the bookmark from the MOST
 * RECENTLY UPDATED record seen (not from local fetch time), so a later run filters from an
 * honest cursor.
 *
 * The pull side also covers the store settings the cashier works from, and the order history,
 * both read from the server. Failures of the order history are reported in the sync state, not
 * swallowed.
 */
class SyncManager(
    internal val api: ApiService,
    internal val db: AppDatabase,
    internal val serverConfigStore: ServerConfigStore,
    filesDir: File,
    internal val historyWaitForIdle: suspend (Long) -> Boolean = { maxWaitMs -> awaitQuietCapped(maxWaitMs) },
    private val historyPause: suspend (Long) -> Unit = { pause(it) },   // sleeps out the downloader's pauses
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
        /** Age after which a live-stock reading is pruned (30 min). */
        private const val LIVE_STOCK_KEEP_MS = 1_800_000L
        /** Rows processed per live-stock payload; the rest are dropped. */
        private const val MAX_LIVE_STOCK_ROWS = 5000
        private const val PEOPLE_REFRESH = "people_refresh"
        /**
         * 21_600_000 ms is 6 hours; the 1_800_000 above is 30 minutes.
         */
        private const val PEOPLE_REFRESH_EVERY_MS = 21_600_000L
        const val QUICK_PRODUCT_FORM = "quick_product_form"
        private const val RESTORE_PAGE_SIZE = 50
        internal const val SQL_CHUNK = 500
        private const val TAG = "SyncManager"
        private const val WAITING_FOR_PRODUCT_MS = 30_000L

        const val SYNC_HISTORY_ID = "history"
        const val SYNC_HISTORY_ACCESS_ID = "history_access"
        const val SYNC_HISTORY_DOWNLOAD_ID = "history_download"
        const val SYNC_HISTORY_REFILL_ID = "history_refill"

        /**
         * A single fixed row key, so only one refill progress entry is ever stored.
         */
        private const val REFILL_HISTORY_KEY = "catalog_refill_download"

        /** Bumped by [forgetHistoryAccess]; each history download's store is given the value it
         *  started with. */
        @Volatile
        private var historyAccessEpoch: Long = 0L

        /** Until when a failed history download leaves the server alone, unless a sync is asked
         *  for now. */
        @Volatile
        private var historyRetryAtMs: Long = 0L

        /**
         * Matches lowercase hex only. The incoming client_uuid is lowercased before it is tested
         * against this.
         */
        private val UUID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        // Códigos HTTP con los que una edición se reintenta.
        // 4xx codes that are transient and always retried, never set aside.
        private val RETRIED_EDIT_CODES = setOf(408, 409, 429)

        /**
         * Anchored only at the start, so a value with fractional seconds or a zone suffix still
         * passes. Both layouts are fixed-width and zero-padded, which makes plain string order
         * match time order.
         */
        private val STORED_TIMESTAMP = Regex("^\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}")

        /**
         * These locks live in the companion, so they serialize work across all instances, not per
         * instance.
         */
        /** Serialises changes to the order-history access made by [forgetHistoryAccess]. */
        private val historyAccessGuard = Mutex()
        // Held in the companion object, so the lock is shared by every SyncManager instance and
        // coalescing covers the whole process.
        private val syncMutex = Mutex()
        /**
         * Held in the companion object, so one lock covers every SyncManager instance. The uuid
         * lookup and the insert therefore run as one step, and two concurrent calls with the same
         * uuid cannot both queue an edit. Offline sales are queued one at a time, and two offline
         * products never take the same temporary ids.
         */
        private val queueGuard = Mutex()

        // Estado compartido por todas las instancias.
        private val sharedState = MutableStateFlow(SyncState())

        /**
         * Held in the companion object, so the retry state is shared by every SyncManager
         * instance.
         */
        private val catalogRetry = CatalogRetryPolicy()
    }

    // When the current catalog pull started; live readings older than this are ignored.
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

    /* ------------------------------------------------------------------ */
    /*  Live stock                                                        */
    /*                                                                    */
    /*  Overlay: `id → (quantity, at, appliedAtMs)`.                      */
    /* ------------------------------------------------------------------ */

    /**
     * Latest accepted reading per product (highest `at`), keyed by unit-quantity id.
     */
    private val liveStock = ConcurrentHashMap<Long, LiveStockReading>()

    /** Thrown when the device moves to another tenant, or a sale is recorded, while a tenant
     *  switch is still pending. */
    class TenantSwitchBlockedException(message: String) : Exception(message)

    class RegisterRequiredException(message: String) : Exception(message)

    /** Thrown when an order waits on a `pending_products` row that has not been uploaded yet. */
    private class WaitingForProductException(message: String) : Exception(message)

    internal class OfflineProductDraft(
        val json: JSONObject,
        val product: ProductEntity,
        val size: ProductUnitQuantityEntity,
    )

    internal data class LiveStockReading(val quantity: Double, val at: Double, val appliedAtMs: Long)

    // Sube primero lo pendiente y luego descarga catálogo, ajustes y personas.
    // El estado de sincronización se cierra siempre, también ante errores.
    suspend fun performInitialSync(automatic: Boolean = false): Boolean? = withSyncLock {
        try {
            _state.value = _state.value.copy(isSyncing = true, lastError = null)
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

    suspend fun isCatalogReady(): Boolean =
        db.syncHistoryDao().find("catalog") != null

    /**
     * A leftover "catalog_download" history row marks a download that did not finish.
     */
    suspend fun isCatalogDownloadInterrupted(): Boolean =
        db.syncHistoryDao().find("catalog_download") != null

    suspend fun localProductCount(): Int {
        // With no stored company id the count is 0 rather than an error.
        val companyId = serverConfigStore.getCompanyId() ?: return 0
        return db.productDao().count(companyId)
    }

    suspend fun performDeltaSync(
        automatic: Boolean = true,
        quick: Boolean = false,
        syncNow: Boolean = false
    ) = withSyncLock {
        try {
            _state.value = _state.value.copy(isSyncing = true, lastError = null)
            // Any pending sale or close is uploaded before new server data
            // is pulled.
            val uploadAuthExpired = uploadPendingFirst()
            // An automatic run that the catalog retry policy does not allow
            // skips the pull; only the upload result is reported.
            val postponeAutomaticPull = automatic && !catalogRetry.mayRunAutomatically()
            if (postponeAutomaticPull) {
                onPullPostponed(uploadAuthExpired)
                return@withSyncLock
            }
            try {
                val companyId = requireCompanyId()
                syncCatalog(companyId)
                syncSettings()
                syncPeople(companyId, initial = false, automatic = automatic)
                if (!quick) syncHistory(companyId, syncNow)
                // Drain any pages an interrupted download left behind;
                // runs only after every entity above has synced.
                refillCatalogOnce(companyId)
                // Everything synced — reset the catalog retry policy.
                catalogRetry.onSuccess()
                onSyncSucceeded(uploadAuthExpired)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the retry policy does not count it and it is not
                // reported as a sync failure.
                throw error
            } catch (error: Exception) {
                catalogRetry.onFailure()
                onSyncFailed(error, uploadAuthExpired)
            }
        } finally {
            // Also runs after the postponed early return and on cancellation, so syncing is ended
            // on every exit path.
            endSyncing()
        }
    }

    /** Clears the syncing flag and refreshes the pending count, even if the caller was cancelled. */
    private suspend fun endSyncing() {
        if (!_state.value.isSyncing) return
        withContext(NonCancellable) {
            // A failing count lookup keeps the previous count, so the syncing flag is still
            // cleared.
            val pending = runCatching { pendingWork() }.getOrNull()
            _state.value = _state.value.copy(
                isSyncing = false,
                pendingUploadCount = pending ?: _state.value.pendingUploadCount,
            )
        }
    }

    private suspend fun onPullPostponed(authExpired: Boolean) {
        _state.value = _state.value.copy(
            isSyncing = false,
            pendingUploadCount = pendingWork(),
            refusedEdits = refusedEditsNotice(),
            authExpired = authExpired || _state.value.authExpired,
        )
    }

    /**
     * Uploads offline products, then offline edits, then queued sales. A failure in the
     * first two steps is logged and doesn't stop the later ones. Returns true if any step
     * reported an upload.
     */
    private suspend fun uploadPendingFirst(): Boolean = try {
        val productsUploaded = try {
            uploadPendingProducts()
        } catch (e: Exception) {
            Log.w(TAG, "Uploading products created offline failed", e)
            false
        }
        val editsUploaded = try {
            uploadPendingEdits()
        } catch (e: Exception) {
            Log.w(TAG, "Uploading product edits made offline failed", e)
            false
        }
        // The queue upload sits first so short-circuit || never skips it when an earlier step
        // succeeded. If it throws, the outer catch returns false even when products or edits went
        // up.
        uploadPendingQueue() || productsUploaded || editsUploaded
    } catch (e: Exception) {
        Log.w(TAG, "Uploading queued sales failed", e)
        false
    }

    /** Runs [block] under the sync lock, or returns null at once if another run holds it. */
    private suspend fun <T> withSyncLock(block: suspend () -> T): T? {
        // tryLock doesn't suspend; a caller that finds a run in flight gets null at once instead
        // of queueing behind it.
        if (!syncMutex.tryLock()) return null
        try {
            return block()
        } finally {
            syncMutex.unlock()
        }
    }

    internal fun isoNow(): String {
        // Locale.US keeps the digits ASCII, and the literal 'Z' is only correct because the zone
        // is set to UTC below.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private suspend fun requireCompanyId(): Long =
        serverConfigStore.getCompanyId()
            ?: throw IllegalStateException("Cannot sync: no tenant company_id is set on this device yet")

    /**
     * Stores the new tenant, clearing local state first when the device moves to another tenant.
     * If that clear cannot run, it throws and leaves the switch-pending flag set.
     */
    suspend fun ensureTenantConsistency(companyId: Long?, storeId: Long?) {
        queueGuard.withLock {
            val currentCompanyId = serverConfigStore.getCompanyId()
            val currentStoreId = serverConfigStore.getStoreId()

            // When a company is stored, a null incoming companyId counts as a change. A null store
            // id on either side never counts as a store change.
            val companyChanged = currentCompanyId != null && currentCompanyId != companyId
            val storeChanged = currentCompanyId != null && currentCompanyId == companyId &&
                currentStoreId != null && storeId != null && currentStoreId != storeId
            val catalogElsewhere = currentCompanyId == null && keptCatalogBelongsElsewhere(companyId, storeId)

            if (companyChanged || storeChanged || catalogElsewhere) {
                // Unsynced work is never wiped: local state is cleared only when nothing is pending,
                // otherwise the pending count blocks the switch.
                val remaining = clearIfNoActionableSalesGuarded {
                    serverConfigStore.setTenant(null, null)
                    // The new tenant starts with its own initial download.
                    forgetInitialSync()
                }
                if (remaining == null || remaining > 0) {
                    // == null: a synchronization already holds the lock; the switch has to be retried.
                    serverConfigStore.setTenantSwitchPending(true)
                    throw TenantSwitchBlockedException(
                        if (remaining == null) "A synchronization is already in progress on this device — try switching accounts again in a moment."
                        else "This device has $remaining unsynced sale(s) from the previous company/store. Connect to the internet and let them finish uploading before switching accounts."
                    )
                }
            }
            serverConfigStore.setTenantSwitchPending(false)
            serverConfigStore.setTenant(companyId, storeId)
        }
    }

    /**
     * Returns 0 when state was cleared. A positive count, or null while the sync lock is busy,
     * means nothing was touched.
     */
    suspend fun clearLocalTenantStateIfNoActionableSales(
        keepCatalog: Boolean = false,
        extraCleanup: suspend () -> Unit
    ): Int? {
        return queueGuard.withLock { clearIfNoActionableSalesGuarded(keepCatalog, extraCleanup) }
    }

    private suspend fun clearIfNoActionableSalesGuarded(
        currentStoreKeptCatalog: Boolean = false,
        clearLocalState: suspend () -> Unit
    ): Int? {
        return withSyncLock {
            val remaining = pendingWork()
            if (remaining == 0) {
                // Capture which tenant's catalog (if any) is being kept before the cleanup runs.
                val ownerTag = if (currentStoreKeptCatalog) catalogOwnerTag() else null
                clearLocalState()
                // With no kept catalog or no stored company, every table is cleared.
                withContext(Dispatchers.IO) { swapStoreLocalCopy(ownerTag) }
            }
            remaining
        }
    }

    private suspend fun catalogOwnerTag(): String? {
        val companyId = serverConfigStore.getCompanyId() ?: return null
        return KeptCatalog.ownerTag(companyId, serverConfigStore.getStoreId())
    }

    /** Deletes all rows except the kept catalog tables and records [owner] as the catalog owner. */
    internal suspend fun clearAllButCatalog(owner: String) {
        // Everything runs in one transaction, so a failure rolls back all deletes and neither
        // owner marker is left half-written.
        db.withTransaction {
            val database = db.openHelper.writableDatabase
            // Table names come from sqlite_master at runtime, so every table, including ones added
            // later, passes through the KeptCatalog filter.
            val tables = buildList {
                database.query(
                    "SELECT name FROM sqlite_master WHERE type = 'table'",
                ).use { cursor ->
                    while (cursor.moveToNext()) add(cursor.getString(0))
                }
            }
            for (table in KeptCatalog.tablesToClear(tables)) {
                // Backticks quote the table name in case it collides with an SQL keyword.
                database.execSQL("DELETE FROM `$table`")
            }
            // History rows for the kept catalog resources survive; every other resource loses its
            // sync record.
            database.execSQL(
                "DELETE FROM sync_history WHERE resource NOT IN (" +
                    KeptCatalog.SYNC_ROWS.joinToString { "'$it'" } +
                    ")",
            )
            // Upsert, so clearing again overwrites the marker rather than failing on a duplicate
            // key.
            db.syncHistoryDao().upsert(
                SyncHistoryEntity(
                    "catalog_owner",
                    owner,
                    System.currentTimeMillis(),
                ),
            )
            db.syncHistoryDao().upsert(
                SyncHistoryEntity(
                    "catalog_refresh_pending",
                    owner,
                    System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Returns false only when there is no owner marker and no leftover catalog or history.
     */
    private suspend fun keptCatalogBelongsElsewhere(companyId: Long?, storeId: Long?): Boolean {
        val owner = db.syncHistoryDao().find("catalog_owner")?.lastSyncAt
        if (owner != null) return KeptCatalog.belongsElsewhere(owner, companyId, storeId)

        // Without an owner marker, any leftover catalog or history means the
        // owner is unknown, so treat it as foreign.
        if (isCatalogReady() ||
            isCatalogDownloadInterrupted() ||
            db.syncHistoryDao().find("history") != null ||
            db.syncHistoryDao().find("history_download") != null
        ) {
            return true
        }

        return false
    }

    private suspend fun onSyncSucceeded(authExpired: Boolean = false) {
        val now = System.currentTimeMillis()
        serverConfigStore.setLastSyncAt(now)
        _state.value = _state.value.copy(
            isSyncing = false,
            lastSyncAt = now,
            pendingUploadCount = pendingWork(),
            lastError = null,
            authExpired = authExpired,
            refusedEdits = refusedEditsNotice(),
        )
    }

    private suspend fun onSyncFailed(e: Exception, uploadAuthExpired: Boolean = false) {
        val httpException = e as? HttpException
        val isPull = httpException != null
        val pullAuthExpired = httpException != null &&
            (httpException.code() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                httpException.code() == HttpURLConnection.HTTP_FORBIDDEN)
        val isAuth = when {
            isPull -> pullAuthExpired
            // A non-HTTP error carries no status code, so keep the previous verdict.
            else -> _state.value.authExpired
        }
        // An upload 401/403 still marks auth expired even when the pull failed for another reason.
        val combinedAuth = pullAuthExpired || uploadAuthExpired
        _state.value = _state.value.copy(
            isSyncing = false,
            pendingUploadCount = pendingWork(),
            lastError = e.message ?: e.toString(),
            authExpired = combinedAuth || isAuth,
            refusedEdits = refusedEditsNotice(),
        )
    }

    /** Pull product changes since the last catalog sync. */
    private suspend fun syncCatalog(companyId: Long) {
        catalogPullStartedAtMs = System.currentTimeMillis()
        val lastSyncAt = db.syncHistoryDao().find("catalog")?.lastSyncAt
        // No catalog history means this is the first catalog download.
        val firstRun = lastSyncAt == null

        val downloader = CatalogDownloader(
            fetchPage = { since, cursor, limit -> syncCatalogPage(since, cursor, limit) },
            store = RoomCatalogStore(companyId, firstRun),
            onProgress = { productsSynced, total ->
                _state.value = _state.value.copy(
                    catalogReceived = productsSynced,
                    catalogTotal = total,
                )
            },
        )
        // The finally block clears the progress fields even when the download fails or is
        // cancelled, so the UI never keeps showing stale progress.
        val progress = try {
            downloader.run(since = lastSyncAt)
        } finally {
            _state.value = _state.value.copy(
                catalogReceived = null,
                catalogTotal = null,
            )
        }
        Log.i(
            TAG,
            "Catalog sync: ${progress.products} products in ${progress.pages} page(s), total ${progress.total}, resumed=${progress.resumed}, paged=${progress.paged}",
        )

        // A resumed download also caches the images of the catalog already stored locally.
        val urls = if (progress.resumed) progress.imageUrls + catalogImageUrls(companyId) else progress.imageUrls
        if (urls.isNotEmpty()) {
            imageCacheManager.cacheImages(urls)
        }
    }

    private suspend fun catalogImageUrls(companyId: Long): Set<String> {
        // A set, so a URL shared by categories and products is cached once.
        val urls = mutableSetOf<String>()
        urls += db.categoryDao().previewUrls(companyId)
        db.productDao().galleries(companyId).forEach { galleryJson ->
            runCatching {
                val array = JSONArray(galleryJson)
                for (index in 0 until array.length()) {
                    // Entries without a URL, or with a blank one, are skipped.
                    array.optJSONObject(index)?.optString("url")?.takeIf { it.isNotBlank() }?.let { urls += it }
                }
            }
        }
        return urls
    }

    /**
     * Stores the resources of a changes pull in dependency order:
     * tax groups, taxes, units, categories, products.
     */
    internal suspend fun applyResources(companyId: Long, resources: SyncChangesResponse) {
        // Each resource goes after the ones it may reference; reordering could store rows before
        // their dependencies.
        applyTaxGroups(companyId, resources.taxGroups)
        applyTaxes(companyId, resources.taxes)
        applyUnits(companyId, resources.units)
        applyCategories(companyId, resources.categories)
        applyProducts(companyId, resources.products)
    }

    private suspend fun refillCatalogOnce(companyId: Long) {
        // Runs only while the refill marker exists and the main catalog has been synced.
        if (db.syncHistoryDao().find("catalog_refill") == null) return
        if (db.syncHistoryDao().find("catalog") == null) return

        try {
            catalogPullStartedAtMs = System.currentTimeMillis()
            // Passing since = null always downloads the whole catalog, whatever the main
            // catalog's last sync time.
            val progress = CatalogDownloader(
                fetchPage = { since, cursor, limit -> refillCatalogPage(since, cursor, limit) },
                store = RoomRefillStore(companyId),
            ).run(since = null)

            Log.i(
                TAG,
                "One-time catalog refill: ${progress.products} products in ${progress.pages} page(s), resumed=${progress.resumed}, paged=${progress.paged}",
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other failure is only
            // logged.
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "The one-time catalog refill stopped; it continues at the next sync", error)
        }
    }

    /** Deletes the refill marker and its download cursor. */
    internal suspend fun forgetRefill() {
        // Removing the marker makes refillCatalogOnce return early from then on.
        db.syncHistoryDao().delete("catalog_refill")
        db.syncHistoryDao().delete("catalog_refill_download")
    }

    /**
     * Applies a [ResourceDiff] for each resource to the local database.
     * Upserts changed entities; hard-deletes entities the server says were removed.
     */
    private suspend fun applyTaxGroups(companyId: Long, diff: ResourceDiff<TaxGroupDto>) {
        // Deletes run before upserts, so an id listed in both ends up present with the updated
        // values. The apply functions below keep the same order.
        if (diff.deleted.isNotEmpty()) db.taxGroupDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.taxGroupDao().upsertAll(
                diff.updated.map { TaxGroupEntity(it.id, companyId, it.name, it.updatedAt.orEmpty()) }
            )
        }
    }

    private suspend fun applyTaxes(companyId: Long, diff: ResourceDiff<TaxDto>) {
        if (diff.deleted.isNotEmpty()) db.taxDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.taxDao().upsertAll(
                diff.updated.map { TaxEntity(it.id, companyId, it.name, it.rate, it.taxGroupId, it.updatedAt) }
            )
        }
    }

    private suspend fun applyUnits(companyId: Long, diff: ResourceDiff<UnitDto>) {
        if (diff.deleted.isNotEmpty()) db.unitDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.unitDao().upsertAll(
                diff.updated.map { UnitEntity(it.id, companyId, it.name, it.identifier, it.baseUnit ?: false, it.groupId, it.updatedAt) }
            )
        }
    }

    private suspend fun applyCategories(companyId: Long, diff: ResourceDiff<CategoryDeltaDto>) {
        if (diff.deleted.isNotEmpty()) db.categoryDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            // A parentId of 0 is stored as null (no parent). A missing displaysOnPos defaults to
            // true, and a missing position defaults to 0.
            db.categoryDao().upsertAll(
                diff.updated.map { c ->
                    CategoryEntity(
                        id = c.id,
                        companyId = companyId,
                        name = c.name,
                        parentId = c.parentId?.takeIf { it != 0L },
                        previewUrl = c.previewUrl,
                        icon = c.icon,
                        displaysOnPos = c.displaysOnPos ?: true,
                        position = c.position ?: 0,
                        taxGroupId = c.taxGroupId,
                        displayName = c.displayName,
                        updatedAt = c.updatedAt,
                    )
                }
            )
        }
    }

    /**
     * Applies a batch of per-product stock readings from the `rows` JSON array
     * (`[{id, quantity, at}, …]`).
     *
     * Collapses burst duplicates: only commits a reading whose `at` is STRICTLY newer than what's
     * stored, and only the newest among same-id rows within this payload.
     *
     * Returns the count reported by the transaction, or 0 when no company is available or no
     * row was accepted.
     */
    suspend fun applyLiveStock(rowsJson: String): Int {
        // Any failure to resolve the company is treated as "no company": nothing is decoded,
        // applied or cached.
        val companyId = runCatching { requireCompanyId() }.getOrNull() ?: return 0
        val now = System.currentTimeMillis()

        // Decode and filter outside the transaction, bounded by MAX_LIVE_STOCK_ROWS.
        val accepted = LinkedHashMap<Long, LiveStockReading>() // id → reading (collapsed newest)
        // JSONArray throws on malformed input, so the whole payload is dropped and the call
        // returns 0.
        runCatching {
            val arr = JSONArray(rowsJson)
            // Rows past the cap are ignored even if they are newer. For example, 7,000 rows means
            // only indices 0–4,999 are read.
            val count = minOf(arr.length(), MAX_LIVE_STOCK_ROWS)
            for (i in 0 until count) {
                val row = arr.optJSONObject(i) ?: continue
                val id = row.optLong("id", 0L)
                val quantity = row.optDouble("quantity", Double.NaN)
                val at = row.optDouble("at", Double.NaN)
                // A missing or non-numeric quantity or at reads as NaN, and the row is skipped, as
                // is a non-positive id.
                if (id <= 0L || quantity.isNaN() || at.isNaN()) continue
                // Skip readings that are not newer than the stored one…
                val registered = liveStock[id]?.at ?: Double.NEGATIVE_INFINITY
                // An equal at is rejected, so replaying the same reading changes nothing.
                if (at <= registered) continue
                // …and keep only the newest same-id row within this payload.
                val collapsed = accepted[id]?.at ?: Double.NEGATIVE_INFINITY
                // On a tie within the payload, the earlier row wins.
                if (at <= collapsed) continue
                accepted[id] = LiveStockReading(quantity = quantity, at = at, appliedAtMs = now)
            }
        }
        if (accepted.isEmpty()) return 0

        var applied = 0
        // If the transaction throws, the overlay is left unchanged, so the same readings are
        // accepted again on a retry.
        db.withTransaction { applied = applyLiveStockRows(accepted, companyId) }
        liveStock.putAll(accepted)
        // Prune readings older than the TTL.
        liveStock.entries.removeIf { now - it.value.appliedAtMs > LIVE_STOCK_KEEP_MS }
        return applied
    }

    internal suspend fun applyProducts(companyId: Long, diff: ResourceDiff<ProductDeltaDto>) {
        // Child rows (alt barcodes, aliases, unit quantities) are deleted before the product rows
        // they refer to.
        if (diff.deleted.isNotEmpty()) {
            db.productAltBarcodeDao().deleteByProductIds(diff.deleted)
            db.productUnitQuantityBarcodeAliasDao().deleteByProductIds(diff.deleted)
            db.productUnitQuantityDao().deleteByProductIds(diff.deleted)
            db.productDao().deleteByIds(diff.deleted)
        }
        // A diff with only deletions returns here and never reaches reapplyPendingEdits.
        if (diff.updated.isEmpty()) return

        // Products are upserted before their child rows are rebuilt.
        db.productDao().upsertAll(diff.updated.map { it.toEntity(companyId) })

        val productIds = diff.updated.map { it.id }

        // Replace alt barcodes for the updated products.
        db.productAltBarcodeDao().deleteByProductIds(productIds)
        // Delete-then-insert replaces the whole set, so a product with no alt barcodes in the diff
        // ends up with none.
        val altBarcodes = diff.updated.flatMap { dto ->
            dto.altBarcodes().map {
                ProductAltBarcodeEntity(
                    productId = dto.id,
                    companyId = companyId,
                    barcode = it,
                )
            }
        }
        if (altBarcodes.isNotEmpty()) db.productAltBarcodeDao().upsertAll(altBarcodes)

        // Replace unit quantities and their barcode aliases for the updated products.
        db.productUnitQuantityBarcodeAliasDao().deleteByProductIds(productIds)
        // Aliases are removed first because they point at unit quantities.
        db.productUnitQuantityDao().deleteByProductIds(productIds)
        val unitQuantities = diff.updated
            .flatMap { dto -> dto.unitQuantities ?: emptyList() }
            .map { it.toEntity(companyId) }
        if (unitQuantities.isNotEmpty()) {
            db.productUnitQuantityDao().upsertAll(unitQuantities)

            // Override the rebuilt quantities with live stock readings
            // received since this catalog pull began.
            val overlayStartedAtMs = catalogPullStartedAtMs
            // Only readings whose appliedAtMs is at or after the pull start override the catalog
            // quantity. Older readings are left to the catalog value. The start time is read once
            // above, so every row is compared against the same cutoff.
            val overlaid = unitQuantities.mapNotNull { uq ->
                val reading = liveStock[uq.id]
                if (reading != null && reading.appliedAtMs >= overlayStartedAtMs)
                    uq.copy(quantity = reading.quantity) else null
            }
            if (overlaid.isNotEmpty()) db.productUnitQuantityDao().upsertAll(overlaid)
        }

        // Unit-quantity barcode aliases, written only when any are present.
        val aliases = diff.updated.flatMap { dto ->
            (dto.unitQuantities ?: emptyList()).flatMap { uq ->
                (uq.barcodeAliases ?: emptyList()).map { barcode ->
                    ProductUnitQuantityBarcodeAliasEntity(
                        companyId = companyId,
                        productId = uq.productId,
                        unitQuantityId = uq.id,
                        barcode = barcode,
                    )
                }
            }
        }
        if (aliases.isNotEmpty()) {
            db.productUnitQuantityBarcodeAliasDao().upsertAll(aliases)
        }

        // Runs after every table is rewritten, so the catalog rows written above do not overwrite
        // the pending edits.
        reapplyPendingEdits(companyId, productIds)
    }

    /**
     * Gallery entries with a null or blank url are dropped, and a null featured becomes false. For
     * example, [{url "a", featured null}, {url " "}] gives [{"url":"a","featured":false}].
     */
    private fun ProductDeltaDto.toEntity(companyId: Long): ProductEntity {
        val galleriesJson = JSONArray().apply {
            (galleries ?: emptyList()).filter { !it.url.isNullOrBlank() }.forEach { g ->
                put(JSONObject().apply {
                    put("url", g.url)
                    put("featured", g.featured ?: false)
                })
            }
        }.toString()
        return ProductEntity(
            id = id,
            companyId = companyId,
            name = name,
            sku = sku,
            barcode = barcode,
            categoryId = categoryId,
            taxGroupId = taxGroupId,
            taxType = taxType,
            taxValue = taxValue,
            productType = productType,
            type = type,
            isPreloaded = isPreloaded ?: false,
            status = status,
            stockManagement = stockManagement,
            accurateTracking = accurateTracking ?: false,
            pinned = (pinned ?: 0) != 0,
            position = position ?: 0,
            gallery = galleriesJson,
            updatedAt = updatedAt,
            promptSellingUnit = promptSellingUnit ?: false,
            searchable = searchable ?: true,
        )
    }

    /**
     * A null visible counts as visible. Otherwise any nonzero value is true, so 0 gives false and
     * 2 gives true.
     */
    private fun UnitQuantityDeltaDto.toEntity(companyId: Long): ProductUnitQuantityEntity =
        ProductUnitQuantityEntity(
            id = id,
            companyId = companyId,
            productId = productId,
            unitId = unitId,
            unitName = unit?.name,
            salePrice = salePrice,
            salePriceGross = salePriceGross,
            salePriceNet = salePriceNet,
            salePriceTax = salePriceTax,
            quantity = quantity,
            lowQuantity = lowQuantity,
            visible = (visible ?: 1) != 0,
            barcode = barcode,
            isDefaultSellingUnit = isDefaultSellingUnit ?: false,
            isManualWeight = isManualWeight ?: false,
            mrp = mrp,
        )

    private suspend fun syncSettings() {
        val s = api.getPosSettings()
        // One timestamp for every row written by this pull.
        val now = System.currentTimeMillis().toString()
        // Null settings are stored as null, not as the text "null".
        db.storeSettingDao().upsertAll(listOf(
            StoreSettingEntity("ns_pos_vat", s.posVat, now),
            StoreSettingEntity("ns_pos_allow_negative_qty", s.allowNegativeQty?.toString(), now),
            StoreSettingEntity("ns_pos_prefered_price", s.preferedPrice, now),
            StoreSettingEntity("ns_store_name", s.storeName, now),
            StoreSettingEntity("ns_currency_symbol", s.currencySymbol, now),
            StoreSettingEntity("ns_currency_iso", s.currencyIso, now),
            StoreSettingEntity("ns_currency_precision", s.currencyPrecision?.toString(), now),
            StoreSettingEntity("ns_currency_position", s.currencyPosition, now),
            StoreSettingEntity("ns_pos_registers_enabled", s.registersEnabled?.toString(), now),
            StoreSettingEntity(
                "ns_pos_batch_expiry_enabled",
                s.batchExpiryEnabled?.toString(),
                now
            ),
        ))
        // The Quick Product lists. The answer is shape-checked before it is kept: only an answer
        // that names its categories replaces the stored form.
        try {
            // A failed response or an empty body gives null, so the stored form stays.
            val form = api.quickProductFormRaw().takeIf { it.isSuccessful }?.body()?.string()
            // A text check only; the answer is not parsed.
            if (form != null && form.contains("\"categories\"")) {
                db.storeSettingDao().upsertAll(listOf(
                    StoreSettingEntity("quick_product_form", form, now)
                ))
            }
        } catch (e: IOException) {
            // Only network errors are caught; the settings saved above stay either way.
            Log.w(TAG, "Quick Product lists not refreshed", e)
        }
    }

    /**
     * Downloads the order history and reports its outcome in the sync state. After a failure the
     * server is left alone for a while, unless [full] asks for the sync now.
     */
    private suspend fun syncHistory(companyId: Long, full: Boolean) {
        val now = System.currentTimeMillis()

        // A full sync ignores the pause; historyRetryAtMs of 0 means no pause.
        if (!full && now < historyRetryAtMs) {
            // Returning here leaves historyError as last reported.
            return
        }

        // Read once, up front, for the whole download.
        val storeId = serverConfigStore.getStoreId()
        // Read before the download so that a 403 is recorded against the user who was signed in
        // when it began.
        val userId = serverConfigStore.getSignedInUserId()
        // The store gets the epoch as it stood when this download began; a forgetHistoryAccess
        // during the download bumps the shared value past it.
        val store = RoomHistoryStore(companyId, storeId, historyAccessEpoch)
        // Idle waits of this download share one budget.
        val waited = Ref.LongRef()

        // readHistory turns a refusal (with its Retry-After) into HistoryDownloader.Refused.
        val downloader = HistoryDownloader(
            fetchPage = { since, afterId, pageSize, askContext ->
                downloadHistoryPage(since, afterId, pageSize, askContext)
            },
            fetchIds = { downloadIdsHistoryPage() },
            store = store,
            companyId = companyId,
            storeId = storeId,
            waitForIdle = { waitForHistoryBudget(waited) },
            pause = historyPause
        )

        var outcome: String?

        try {
            val result = downloader.run()
            // Any success lifts the pause.
            historyRetryAtMs = 0L

            Log.i(
                TAG,
                "Order history: ${result.documents} order(s) in ${result.pages} page(s), ${result.deleted} deleted, firstFill=${result.firstFill}, complete=${result.complete}, reconciled=${result.reconciled}, paused=${result.paused}, refilled=${result.refilled}, refilling=${result.refilling}"
            )

            outcome = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below never turns it into a reported
            // failure.
            throw e
        } catch (other: HistoryDownloader.OtherStore) {
            historyRetryAtMs = now + 3_600_000L
            Log.w(TAG, "Order history answer not used: ${other.message}")
            outcome =
                "The server answered the order history for another store than this tablet's: " +
                    "sign in again on this tablet."
        } catch (e: HistoryDownloader.Refused) {
            when (e.code) {
                401 -> {
                    outcome = "Sign-in has expired (HTTP 401): the order history was not updated."
                }

                // Not shown as an error: the refusal is stored as this user's access instead.
                403 -> {
                    // Remember that the signed-in user may not read the order history.
                    store.saveAccess(HistoryAccess(userId, false, false, now))
                    outcome = null
                }

                // Not reported; the history is left alone for an hour.
                404 -> {
                    historyRetryAtMs = now + HISTORY_MISSING_RETRY_MS
                    outcome = null
                }

                429 -> {
                    // Clamped to 1..3600 seconds: Retry-After 7200 waits 3600 s, a missing or
                    // dated header waits 60 s.
                    val wait = e.retryAfterSeconds?.coerceIn(1, 3_600)
                        ?: 60L
                    historyRetryAtMs = now + wait * 1_000L
                    outcome = "The server is busy (HTTP 429): the order history continues later."
                }

                else -> {

                    // A bookmark the server no longer accepts: the window downloads again from
                    // the start.
                    if (HistoryDownloader.refusesCursor(e)) {
                        // No pause is set here, so the next sync may start the download again at
                        // once.
                        outcome =
                            "The order history downloads again from the start (the server " +
                                "refused its bookmark)."
                    } else {
                        historyRetryAtMs = now + HISTORY_FAILED_RETRY_MS
                        outcome = serverText(e.code, e.body) ?: "HTTP ${e.code}"
                    }
                }
            }
        } catch (e: Exception) {
            historyRetryAtMs = now + HISTORY_FAILED_RETRY_MS
            Log.w(TAG, "The order history was not updated", e)
            outcome = e.message ?: e.toString()
        }

        // A null outcome clears the message from an earlier failed attempt.
        _state.value = _state.value.copy(historyError = outcome)
    }

    /**
     * Forgets the remembered answer to the order history's access question and records the
     * signed-in user.
     */
    suspend fun forgetHistoryAccess(signedInUserId: Long?) {
        historyAccessGuard.withLock {
            // Bumped before the stored answer is deleted, while holding the lock.
            historyAccessEpoch++
            serverConfigStore.setSignedInUserId(signedInUserId)
            val dao = db.syncHistoryDao()

            dao.delete("history_access")
        }
    }

    internal fun readHistory(response: Response<ResponseBody>): HistoryPage {
        if (!response.isSuccessful) {
            // The error body is read on a best-effort basis; a failure leaves it empty.
            val errorText = runCatching { response.errorBody()?.use { it.string() } }.getOrNull() ?: ""
            val code = response.code()
            val retryAfter = response.headers()["Retry-After"]?.trim()?.toLongOrNull()
            // Only a whole-number Retry-After value is kept. Any other form becomes null, and the
            // error text is capped at 4000 characters.
            throw HistoryDownloader.Refused(code, errorText.take(4000), retryAfter)
        }
        val body = response.body() ?: throw IOException("The order history answer was empty")
        // The body is closed once the page has been parsed, whether parsing succeeds or throws.
        return body.use { HistoryFeed.page(it.source()) }
    }

    private fun serverText(code: Int, body: String): String? {
        val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
            ?.takeUnless { it.isBlank() }
            ?: return null
        // Returns null when the body is not JSON or has no non-blank message. Longer messages are
        // cut to 200 characters.
        return "HTTP $code: ${message.take(200)}"
    }

    private suspend fun syncPeople(companyId: Long, initial: Boolean, automatic: Boolean = false) {
        val now = System.currentTimeMillis()
        // An automatic, non-initial run is skipped when the people lists were refreshed
        // less than six hours ago.
        if (automatic && !initial) {
            val age = now - (db.syncHistoryDao().find("people_refresh")?.lastSyncEpoch ?: 0L)
            // A negative age, from a clock set back, is not skipped, and a missing stamp makes the
            // age equal to now, so the refresh still runs.
            if (age in 0 until PEOPLE_REFRESH_EVERY_MS) return
        }

        syncOptional("customers") { syncCustomersPass(companyId, initial) }
        syncOptional("suppliers") { syncPeopleSuppliers(this, companyId, initial) }
        syncOptional("staff") { syncPeopleUsers(this, companyId) }

        val hist = db.syncHistoryDao()
        // The stamp is written after all three lists, whatever their outcome, so a failed list
        // waits for the next window.
        hist.upsert(SyncHistoryEntity("people_refresh", now.toString(), now))
    }

    // Runs one list download; a failure is logged and does not stop the other lists.
    private suspend fun syncOptional(list: String, block: suspend () -> Unit) {
        try { block() }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (e: Exception) { Log.w(TAG, "The $list list was not downloaded this time", e) }
    }

    internal suspend fun syncCustomers(companyId: Long, sinceTimestamp: String?) {
        val updated = fetchAllPages(sinceTimestamp, "nexopos_users.updated_at") { skip, order ->
            api.getCustomers(skip, order)
        }

        val dao = db.customerDao()
        dao.upsertAll(updated.map { dto ->
            CustomerEntity(
                id            = dto.id,
                companyId     = companyId,
                firstName     = dto.firstName,
                lastName      = dto.lastName,
                email         = dto.email,
                phone         = dto.phone,
                accountAmount = dto.accountAmount ?: 0.0,
                updatedAt     = dto.updatedAt ?: "",
            )
        })
        // Rows without updatedAt are stored with an empty value but do not move the bookmark.
        bookmarkResource("customers", updated.mapNotNull { it.updatedAt })
    }

    internal suspend fun syncSuppliers(companyId: Long, sinceTimestamp: String?) {
        val updated = fetchAllPages(sinceTimestamp, "nexopos_providers.updated_at") { skip, order ->
            api.getSuppliers(skip, order)
        }

        val dao = db.supplierDao()
        dao.upsertAll(updated.map { dto ->
            SupplierEntity(
                id           = dto.id,
                companyId    = companyId,
                name         = dto.firstName ?: "",
                phone        = dto.phone,
                email        = dto.email,
                updatedAt    = dto.updatedAt ?: "",
            )
        })
        bookmarkResource("suppliers", updated.mapNotNull { it.updatedAt })
    }

    // ==================================
    // pull (server -> local)
    // ==================================

    /**
     * Pull users — always the complete list, with no filter applied.
     */
    suspend fun syncUsers(companyId: Long) {
        val all = mutableListOf<UserDto>()
        var page = 1
        while (true) {
            val response = api.getUsers(page = page)
            all.addAll(response.data)
            if (response.data.isEmpty() || page >= response.lastPage) break
            page++
        }
        // Users with a null username are skipped entirely rather than stored with a placeholder.
        db.userDao().upsertAll(
            all.mapNotNull { dto ->
                dto.username?.let { name ->
                    UserEntity(
                        id = dto.id,
                        companyId = companyId,
                        username = name,
                        email = dto.email,
                        updatedAt = dto.updatedAt.orEmpty(),
                    )
                }
            },
        )
    }

    /** Last persisted pull bookmark for [resource], or null when there is none that reads
     *  like a real timestamp. */
    internal suspend fun bookmarkOf(resource: String): String? =
        db.syncHistoryDao().find(resource)?.lastSyncAt.takeIf { it != null && isStoredTimestamp(it) }

    /**
     * A stored timestamp must never become the next pull's cursor unless it reads like a real
     * date — string compare of timestamps only means something on a known format. Matches both
     * "Y-m-d H:i:s" and ISO-8601.
     */
    private fun isStoredTimestamp(value: String): Boolean =
        STORED_TIMESTAMP.containsMatchIn(value)

    /**
     * Shared "fetch every page of one resource" loop — only the per-page API call differs,
     * passed in as a lambda. Keeps going until an empty page or the last page is reached.
     */
    private suspend fun <T> fetchAllPages(
        sinceTimestamp: String?,
        filterColumn: String,
        fetchPage: suspend (sinceJson: String?, page: Int) -> PaginatedResponse<T>,
    ): List<T> {
        // A null timestamp means no filter at all, so the server returns every row.
        val sinceJson = sinceTimestamp?.let { """{"$filterColumn":"$it"}""" }
        val all = mutableListOf<T>()
        var page = 1
        while (true) {
            val response = fetchPage(sinceJson, page)
            all.addAll(response.data)
            // An empty page also ends the loop, even if lastPage claims more pages remain.
            if (response.data.isEmpty() || page >= response.lastPage) break
            page++
        }
        return all
    }

    /** Advance the `resource` bookmark to `updatedTimestamps`'s most recent format-valid value —
     *  always the max, never blindly the last, since row order is not relied on. Never moves
     *  it backward: only writes when the fetched value is newer than what's already stored
     *  (no valid timestamps keeps the old value exactly). */
    private suspend fun bookmarkResource(resource: String, updatedTimestamps: List<String>) {
        // Lexicographic max is valid because of that fixed-width prefix. Blank values (users with
        // no updatedAt are stored as "") are filtered out. An empty or all-invalid list returns
        // without touching the stored row.
        val newest = updatedTimestamps.filter { isStoredTimestamp(it) }.maxOrNull() ?: return
        val current = db.syncHistoryDao().find(resource)?.lastSyncAt
        // A stored value that fails the format check is replaced unconditionally rather than
        // compared.
        if (current == null || !isStoredTimestamp(current) || newest > current) {
            db.syncHistoryDao().upsert(SyncHistoryEntity(resource, newest, System.currentTimeMillis()))
        }
    }

    // ==================================
    // push (local -> server)
    // ==================================

    /**
     * Drain the pending_sync_queue's due items. An item that errors is marked failed and the
     * drain moves on to the next due item; an item waiting for a product is rescheduled.
     * Returns `true` only when an authentication failure (HTTP 401) was encountered.
     */
    private suspend fun uploadPendingQueue(): Boolean {
        // One clock reading is used for the whole drain. Items that become due while it runs wait
        // for the next call.
        val now = System.currentTimeMillis()
        var encounteredAuthFailure = false
        for (item in db.pendingSyncQueueDao().findDue(now)) {
            try {
                when (item.entity) {
                    "sale" -> uploadSale(item)
                    else -> failQueueItem(
                        item,
                        now,
                        "Unknown pending_sync_queue entity type: ${item.entity}",
                    )
                }
            } catch (e: HttpException) {
                // A 401 still marks this item failed, and the loop goes on with the remaining
                // items.
                if (e.code() == 401) {
                    // Expired session: tell the user how to unblock and report it to the caller.
                    failQueueItem(
                        item, now,
                        "Sign-in has expired (HTTP ${e.code()}) — sign in again on this device to resume uploading.",
                    )
                    // Only ever set to true, so a single 401 anywhere in the drain makes the
                    // result true.
                    encounteredAuthFailure = true
                } else {
                    failQueueItem(item, now, serverMessage(e) ?: e.message ?: e.toString())
                }
            } catch (e: WaitingForProductException) {
                // Retry in 30 seconds.
                db.pendingSyncQueueDao().markWaiting(
                    item.queueId,
                    now,
                    now + WAITING_FOR_PRODUCT_MS,
                    e.message,
                )
            } catch (e: Exception) {
                // Reached only for exceptions other than HttpException and
                // WaitingForProductException, which are caught above.
                failQueueItem(item, now, e.message ?: e.toString())
            }
        }
        return encounteredAuthFailure
    }

    private fun backoffMillis(retryCountBeforeThisFailure: Int): Long {
        val backoffs = longArrayOf(
            1 * 60_000L,   // 1 min
            5 * 60_000L,   // 5 min
            15 * 60_000L,  // 15 min
            30 * 60_000L,  // 30 min
            60 * 60_000L   // 1 hour (cap)
        )
        /**
         * Clamps the index so any retry count maps to a delay: 0 gives 1 min, 2 gives 15 min, and
         * 4 or more stays at the 1 hour cap. Negative counts fall back to 1 min.
         */
        return backoffs[retryCountBeforeThisFailure.coerceIn(0, backoffs.lastIndex)]
    }

    /**
     * Best-effort: pull a human-readable `message` field out of the API error body, prefixed with
     * "HTTP <code>". Returns null when the body is missing, unparseable or has no message.
     */
    private fun serverMessage(e: HttpException): String? = try {
        // Any read or JSON parse error falls through to the catch and yields null.
        e.response()?.errorBody()?.string()
            ?.let { JSONObject(it).optString("message").takeIf(String::isNotBlank) }
            ?.let { "HTTP ${e.code()}: $it" }
    } catch (_: Exception) {
        null
    }

    /** Marks a queue entry as failed, scheduling its next retry per the backoff schedule. */
    private suspend fun failQueueItem(item: PendingSyncQueueEntity, now: Long, message: String) {
        Log.w(TAG, "pending_sync_queue item ${item.queueId} (${item.entity}) failed: $message")
        // The delay comes from the retry count before this failure, so an item at retryCount 1
        // next becomes due at now + 5 min.
        db.pendingSyncQueueDao().markFailed(
            item.queueId,
            now,
            now + backoffMillis(item.retryCount),
            message
        )
    }

    /**
     * Re-uploads an offline sale. The queue payload is either a plain CreateOrderRequest or a
     * wrapped raw API body ([OfflineOrderBody]) whose references to not-yet-uploaded new products
     * are resolved before sending. A sale whose products have not all uploaded yet is left
     * pending so a later run retries it.
     */
    private suspend fun uploadSale(item: PendingSyncQueueEntity) {
        val embedded = OfflineOrderBody.unwrap(item.payload)
        if (embedded != null) {
            val created = db.pendingProductDao().all()
            // Waiting is thrown before any request is sent, so a sale with unresolved products
            // never uploads partially.
            when (val remap = OfflineProducts.remapOrderBody(embedded) { tempId -> resolutionOf(created, tempId) }) {
                is OfflineProducts.Remap.Waiting -> throw WaitingForProductException(
                    "Waiting for the new product \"${remap.productName}\" to upload first."
                )
                is OfflineProducts.Remap.Done -> {
                    // Send the resolved JSON body as-is instead of re-serializing it.
                    val response = api.createOrderRaw(
                        remap.body.toRequestBody("application/json; charset=utf-8".toMediaType())
                    )
                    // The wrapped body is keyed by the queue entry's entityRef, while the plain
                    // path uses the request's uuid.
                    db.saleDao().markSynced(item.entityRef, response.data.order.id)
                }
            }
        } else {
            // Plain CreateOrderRequest payload.
            val adapter = moshi.adapter(CreateOrderRequest::class.java)
            // Fails with IllegalStateException when the payload is JSON null.
            val request = checkNotNull(adapter.fromJson(item.payload)) {
                "Malformed sale payload for queue item ${item.queueId}"
            }
            val response = api.createOrder(request)
            db.saleDao().markSynced(request.uuid, response.data.order.id)
        }
        // Only reached after the sale is marked synced. Any exception above skips this, so the
        // queue entry is not marked done.
        db.pendingSyncQueueDao().markDone(item.queueId, System.currentTimeMillis())
    }

    /** Number of sales on [registerId] not yet synced for the current company; 0 when no company is set. */
    suspend fun salesNotUploadedFor(registerId: Long): Int {
        val companyId = serverConfigStore.getCompanyId() ?: return 0
        return db.saleDao().countNotSyncedForRegister(companyId, registerId)
    }

    /** Actionable sync queue entries plus product creations and edits not yet uploaded. */
    private suspend fun pendingWork(): Int {
        val queue = db.pendingSyncQueueDao().countActionable()
        val offlineProducts = db.pendingProductDao().countNotUploaded()
        val editedProducts = db.pendingProductEditDao().countNotUploaded()
        return queue + offlineProducts + editedProducts
    }

    /**
     * Take a product created while offline onto this device so it can be sold before it uploads.
     *
     * @return a JSON response holding the saved product, or the reason it could not be saved.
     */
    suspend fun queueOfflineProduct(payloadJson: String): String = queueGuard.withLock {
        val error = { message: String ->
            JSONObject().put("status", "error").put("message", message).toString()
        }

        // Offline products need the downloaded catalogue of the current tenant.
        if (serverConfigStore.isTenantSwitchPending() || !isCatalogReady()) {
            return@withLock error("A product can be saved offline only once this tablet has downloaded its products.")
        }

        val companyId = requireCompanyId()
        /**
         * Malformed JSON becomes an error response instead of an exception.
         */
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull()
            ?: return@withLock error("The product could not be read.")

        // A trimmed, non-empty string value, or null.
        val field = { key: String ->
            if (payload.isNull(key)) null
            else payload.optString(key).trim().takeIf { it.isNotEmpty() }
        }
        val success = { product: String ->
            JSONObject().put("status", "success")
                .put("message", "Saved on this tablet. It uploads when the internet is back.")
                .put("data", JSONObject().put("product", JSONObject(product)))
                .toString()
        }

        /**
         * A missing or malformed client UUID gets a random one, so only a valid UUID lets a retry
         * be recognised. Lowercasing lets an upper-case UUID match the pattern and the stored
         * value.
         */
        val uuid = field("client_uuid")
            ?.lowercase(Locale.ROOT)
            ?.takeIf { UUID_PATTERN.matches(it) }
            ?: UUID.randomUUID().toString()

        // A client UUID that is already queued is a retry; answer with the product it already got.
        val existing = db.pendingProductDao().findByUuid(uuid)
        if (existing != null) {
            // A retry writes nothing new and returns the stored product.
            return@withLock success(existing.product)
        }

        // Temporary ids are negative and count downwards below the lowest one in use.
        val lowestTempId = db.pendingProductDao().lowestTempId() ?: -1_000_000L
        /**
         * New temporary ids are the two just below the lowest in use. With none queued, the base
         * is -1,000,000, so this draft gets -1,000,001 and -1,000,002.
         */
        val (draft, draftError) = draftOfflineProduct(companyId, payload, lowestTempId - 1, lowestTempId - 2, uuid, null)
        if (draft == null) {
            return@withLock error(draftError ?: "The product could not be saved on this tablet.")
        }

        /**
         * This runs while the guard is still held, so the next call already sees these ids as the
         * lowest.
         */
        withContext(Dispatchers.IO) { queueOfflineProductRows(uuid, companyId, draft, payloadJson) }
        Log.i(TAG, "Product saved offline: $uuid (${draft.product.id})")
        /**
         * The pending count is refreshed only after the product is stored.
         */
        _state.value = _state.value.copy(pendingUploadCount = pendingWork())
        success(draft.json.toString())
    }

    /**
     * Builds a local product and its default selling unit from a product form payload.
     * Returns the draft, or an error message when the payload does not pass validation.
     */
    private suspend fun draftOfflineProduct(
        companyId: Long,
        payload: JSONObject,
        productId: Long,
        unitQuantityId: Long,
        uuid: String,
        ownBarcode: String?,
    ): Pair<OfflineProductDraft?, String?> {
        // Trimmed text value, or null when missing, JSON null or blank.
        val text: (String) -> String? = { key ->
            if (payload.isNull(key)) {
                null
            } else {
                payload.optString(key).trim().takeIf { it.isNotEmpty() }
            }
        }
        val name = text("name")
        /**
         * A barcode equal to ownBarcode never counts as taken, so a draft can keep the barcode it
         * already has.
         */
        val barcode = text("barcode")
        /**
         * A missing or non-numeric price becomes NaN rather than 0, so checkPayload sees it
         * unchanged.
         */
        val sellingPrice = payload.optDouble("selling_price", Double.NaN)
        /**
         * Only a missing or JSON-null stock defaults to 0. A value that is not a number becomes
         * NaN and goes to checkPayload as is.
         */
        val stock = if (payload.isNull("current_stock")) 0.0 else payload.optDouble("current_stock", Double.NaN)
        /**
         * A missing id is looked up as 0.
         */
        val category = db.categoryDao().findById(payload.optLong("category_id"), companyId)
        val unit = db.unitDao().findById(payload.optLong("unit_id"), companyId)

        // A barcode is taken when any product, unit, alias or waiting offline product already uses it.
        val barcodeTaken = barcode != null && barcode != ownBarcode && (
            db.productDao().findByBarcode(barcode, companyId) != null ||
                db.productUnitQuantityDao().findByBarcode(barcode, companyId) != null ||
                db.productUnitQuantityBarcodeAliasDao().findUnitQuantityByAliasBarcode(barcode, companyId) != null ||
                db.pendingProductDao().findWaitingByBarcode(companyId, barcode) != null
            )

        /**
         * Only the exact value "true" turns allowNegative on. A missing setting leaves it off.
         */
        val allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
        val error = OfflineProducts.checkPayload(
            name,
            sellingPrice,
            stock,
            category != null,
            unit != null,
            barcodeTaken,
            allowNegative,
        )
        if (error != null) return null to error
        /**
         * These assertions, and unit!! below, throw if checkPayload returns no error while name,
         * category or unit is missing.
         */
        name!!
        category!!

        val taxGroup = category.taxGroupId?.let { db.taxGroupDao().findById(it, companyId) }
        val taxes = taxGroup?.let { db.taxDao().findByGroupId(it.id, companyId) } ?: emptyList()
        val grossPrices = db.storeSettingDao().get("ns_pos_prefered_price")?.value == "gross_prices"
        /**
         * The tax rate is null when the category has no tax group. This keeps "no group" apart
         * from a group whose rates sum to 0.
         */
        val prices = OfflineProducts.salePrices(
            sellingPrice,
            if (taxGroup != null) taxes.sumOf { it.rate } else null,
            grossPrices,
        )
        val now = isoNow()
        /**
         * A blank or unparsable mrp is stored as null, never as NaN.
         */
        val mrp = if (!payload.isNull("mrp") && payload.optString("mrp").isNotBlank()) {
            payload.optDouble("mrp", Double.NaN).takeUnless { it.isNaN() }
        } else {
            null
        }
        val isWeightProduct = payload.optBoolean("is_weight_product", false)

        val unitJson = JSONObject()
            .put("id", unit!!.id)
            .put("name", unit.name)
            .put("identifier", unit.identifier ?: JSONObject.NULL)
            .put("base_unit", unit.baseUnit)
            .put("group_id", unit.groupId ?: JSONObject.NULL)
        /**
         * sale_price_edit keeps the price as entered, while the other sale_price fields hold the
         * computed values. The barcode stays on the product, not on this unit.
         */
        val sizeJson = JSONObject()
            .put("id", unitQuantityId)
            .put("product_id", productId)
            .put("unit_id", unit.id)
            .put("unit", unitJson)
            .put("sale_price_edit", sellingPrice)
            .put("sale_price", prices.salePrice)
            .put("sale_price_gross", prices.gross)
            .put("sale_price_net", prices.net)
            .put("sale_price_tax", prices.tax)
            .put("wholesale_price", 0)
            .put("quantity", stock)
            .put("low_quantity", 0)
            .put("visible", true)
            .put("is_default_selling_unit", true)
            .put("is_manual_weight", isWeightProduct)
            .put("barcode", JSONObject.NULL)
            .put("mrp", mrp ?: JSONObject.NULL)
        val taxGroupJson = taxGroup?.let { group ->
            JSONObject()
                .put("id", group.id)
                .put("name", group.name)
                .put(
                    "taxes",
                    JSONArray().apply {
                        taxes.forEach { tax ->
                            put(
                                JSONObject()
                                    .put("id", tax.id)
                                    .put("name", tax.name)
                                    .put("rate", tax.rate)
                                    .put("tax_group_id", tax.taxGroupId),
                            )
                        }
                    },
                )
        }
        /**
         * This must match the tax type given to ProductEntity below, so the JSON and the stored
         * row agree.
         */
        val taxType = if (grossPrices) "inclusive" else "exclusive"
        val productJson = JSONObject()
            .put("id", productId)
            .put("name", name)
            .put("barcode", barcode ?: JSONObject.NULL)
            .put("sku", JSONObject.NULL)
            .put("category_id", category.id)
            .put(
                "category",
                JSONObject()
                    .put("id", category.id)
                    .put("name", category.name)
                    .put("tax_group_id", category.taxGroupId ?: JSONObject.NULL),
            )
            .put("tax_group_id", category.taxGroupId ?: JSONObject.NULL)
            .put("tax_group", taxGroupJson ?: JSONObject.NULL)
            .put("tax_type", taxType)
            .put("product_type", "product")
            .put("type", "materialized")
            .put("status", "available")
            .put("stock_management", "enabled")
            .put("accurate_tracking", false)
            .put("prompt_selling_unit", false)
            .put("galleries", JSONArray())
            .put("unit_quantities", JSONArray().put(sizeJson))
            .put("offline_uuid", uuid)

        /**
         * Arguments are positional, so their order must follow the ProductEntity constructor.
         */
        val product = ProductEntity(
            productId,
            companyId,
            name,
            null,
            barcode,
            category.id,
            category.taxGroupId,
            if (grossPrices) "inclusive" else "exclusive",
            0.0,
            "product",
            "materialized",
            false,
            "available",
            "enabled",
            false,
            false,
            0,
            "[]",
            now,
            false,
        )
        val size = ProductUnitQuantityEntity(
            unitQuantityId,
            companyId,
            productId,
            unit.id,
            unit.name,
            prices.salePrice,
            prices.gross,
            prices.net,
            prices.tax,
            stock,
            0.0,
            true,
            null,
            true,
            isWeightProduct,
            mrp,
        )
        /**
         * Exactly one side of the returned pair is non-null.
         */
        return OfflineProductDraft(productJson, product, size) to null
    }

    /**
     * Queues a product edit made while offline. [requestJson] carries the `product_id` and the edit
     * `payload`; the result is a JSON status response for the caller.
     */
    suspend fun queueOfflineProductEdit(requestJson: String): String {
        queueGuard.withLock {
            fun fail(message: String) = JSONObject().put("status", "error").put("message", message).toString()
            fun succeed(productId: Long) = JSONObject()
                .put("status", "success")
                .put("message", "Saved on this tablet. It uploads when the internet is back.")
                .put("product_id", productId)
                .toString()

            // Without a downloaded catalogue there is nothing to apply an edit to.
            if (serverConfigStore.isTenantSwitchPending() || !isCatalogReady()) {
                return fail("An edit can be saved offline only once this tablet has downloaded its products.")
            }
            val companyId = requireCompanyId()
            val request = runCatching { JSONObject(requestJson) }.getOrNull()
                ?: return fail("The changes could not be read.")
            val productId = request.optLong("product_id")
            val payload = request.optJSONObject("payload")
            // optLong gives 0 when product_id is missing or not numeric, so 0 counts as
            // unreadable.
            if (productId == 0L || payload == null) return fail("The changes could not be read.")
            val changedArray = payload.optJSONArray("changed_fields")
            val changed: Set<String> = changedArray
                ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
                ?: emptySet()
            // Reuse the caller's client_uuid when it is a valid UUID; otherwise mint one.
            val uuid = payload.optString("client_uuid").lowercase()
                .takeIf { it.matches(UUID_PATTERN) }
                ?: UUID.randomUUID().toString()

            // This check runs before the negative-id branch. A repeated request with a known uuid
            // returns the stored product id, not the one in the request.
            db.pendingProductEditDao().findByUuid(uuid)?.let {
                // An edit with this uuid is already queued: report it as saved.
                return succeed(it.productId)
            }
            if (productId < 0) {
                // Negative ids belong to products created offline; those are edited through editOfflineProduct.
                return editOfflineProduct(companyId, productId, payload, changed)
            }
            val product = db.productDao().findById(productId, companyId)
                ?: return fail("This product is not on this tablet. Connect to the internet to edit it.")
            // Prefer the default selling unit, then a visible one, then any unit at all.
            val units = db.productUnitQuantityDao().findByProductId(productId, companyId)
            val unit = units.firstOrNull { it.isDefaultSellingUnit }
                ?: units.firstOrNull { it.visible }
                ?: units.firstOrNull()
                ?: return fail("This product has no selling unit configured. Please edit it from the full product page.")

            // Gives null when the key is absent or JSON null. Otherwise it gives the trimmed
            // string.
            val field = { key: String -> if (payload.isNull(key)) null else payload.optString(key).trim() }
            // When the category changes, the tax group follows the new category.
            val categoryChanged = "category_id" in changed
            val category = if (categoryChanged) db.categoryDao().findById(payload.optLong("category_id"), companyId) else null
            val taxGroupId = if (categoryChanged) category?.taxGroupId else product.taxGroupId
            // Null when there is no group or the group is not found. Otherwise it is the sum of
            // the group's rates: taxes of 5 and 12 give 17, and a group with no taxes gives 0.
            val taxRate = taxGroupId?.let { groupId ->
                db.taxGroupDao().findById(groupId, companyId)
                    ?.let { db.taxDao().findByGroupId(groupId, companyId).sumOf { tax -> tax.rate } }
            }
            // Whether the store shows gross or net prices.
            val withTax = db.storeSettingDao().get("ns_pos_prefered_price")?.value == "gross_prices"

            val barcode = field("barcode")
            // Null means the field is untouched. An empty list means it changed but the array was
            // missing or every entry was blank.
            val additionalBarcodes = if ("additional_barcodes" in changed) {
                payload.optJSONArray("additional_barcodes")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.optString("barcode")?.trim()?.ifEmpty { null }
                    }
                } ?: emptyList()
            } else null
            // Null when current_stock is unchanged. NaN when it changed but stock_change is
            // missing or not a number.
            val stockChange = if ("current_stock" in changed) payload.optDouble("stock_change", Double.NaN) else null
            // NaN stands for "no price sent" and becomes null for offlinePrice.
            val sellingPrice = payload.optDouble("selling_price", Double.NaN)
            val name = field("name")
            val purchasePrice = field("purchase_price")
            val mrp = field("mrp")

            OfflineProducts.checkEdit(
                changed = changed,
                name = name,
                sellingPrice = sellingPrice,
                purchasePrice = purchasePrice,
                mrp = mrp,
                stockChange = stockChange,
                categoryKnown = !(categoryChanged && category == null),
                barcodeTaken = "barcode" in changed && !barcode.isNullOrEmpty()
                    && barcode != product.barcode
                    && barcodeTakenElsewhere(companyId, barcode, productId),
                aliasTaken = additionalBarcodes?.firstOrNull { barcodeTakenElsewhere(companyId, it, productId) },
                stockAfter = stockChange?.let { unit.quantity + it },
                allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
            )?.let { return fail(it) }

            val plan = OfflineProducts.editChanges(
                changed = changed,
                name = name,
                barcode = barcode,
                currentBarcode = product.barcode,
                categoryId = category?.id,
                categoryTaxGroupId = category?.taxGroupId,
                sellingPrice = sellingPrice.takeIf { !it.isNaN() },
                displayedPrice = if (withTax) unit.salePriceGross else unit.salePriceNet,
                rate = taxRate,
                inclusive = withTax,
                mrp = mrp?.toDoubleOrNull(),
                stockChange = stockChange,
                aliases = additionalBarcodes
            )
            val effectiveName = plan.name ?: product.name
            // This writes into payload itself. The stored JSON carries the uuid actually used,
            // including a freshly minted one.
            val offlinePayload = payload.put("client_uuid", uuid).toString()
            val planJson = editChangesJson(plan).toString()
            val edit = PendingProductEditEntity(
                uuid = uuid, companyId = companyId, productId = productId, unitQuantityId = unit.id,
                name = effectiveName, payload = offlinePayload, changes = planJson,
                createdAtMs = System.currentTimeMillis()
            )

            // Store the pending edit off the main thread, and show it in the local copy at once.
            withContext(Dispatchers.IO) {
                saveOfflineProductEdit(edit, companyId, productId, unit, plan)
            }
            Log.i(TAG, "Product edit saved offline: $uuid ($productId: ${changed.joinToString()})")
            db.pendingProductEditDao().markRedone(companyId, productId)
            // Refresh the pending count and the refused-edits notice.
            _state.value = _state.value.copy(pendingUploadCount = pendingWork(), refusedEdits = refusedEditsNotice())
            return succeed(productId)
        }
    }

    private suspend fun editOfflineProduct(
        companyId: Long,
        tempId: Long,
        payload: JSONObject,
        changed: Set<String>,
    ): String {
        fun reply(status: String, message: String) = JSONObject()
            .put("status", status).put("message", message).toString()
        // A temp id owned by another company is answered as if it were absent.
        val pending = db.pendingProductDao().findByTempId(tempId)
            ?.takeIf { it.companyId == companyId }
            ?: return reply("error", "This product is not on this tablet.")
        // Once uploaded or linked, the server copy is the one that counts, so local edits are
        // refused.
        if (pending.status == "uploaded" ||
            pending.status == "linked") {
            return reply("error", "This new product is on the server now. Try again in a moment.")
        }
        // An unreadable stored payload is replaced by an empty object, so the merge starts from
        // only the changed keys.
        val merged = runCatching {
            JSONObject(pending.payload)
        }.getOrNull() ?: JSONObject()
        // Only keys named in changed are overwritten; a changed key missing from payload is stored
        // as JSON null rather than keeping its old value, so {"price"} with no price clears it.
        for (key in changed) {
            merged.put(key, if (payload.has(key)) payload.get(key) else JSONObject.NULL)
        }
        // The draft is rebuilt with the existing temp ids, uuid and barcode, so the upserts below
        // replace the cached rows.
        val (draft, message) = draftOfflineProduct(
            companyId, merged,
            pending.tempProductId, pending.tempUnitQuantityId,
            pending.uuid, pending.barcode,
        )
        if (draft == null) {
            return reply("error", message
                ?: "The changes could not be saved on this tablet.")
        }
        // A draft that failed before goes back into the upload queue.
        val retryNow = pending.status == "failed"
        withContext(Dispatchers.IO) {
            // The pending row, cached product and size commit together or not at all.
            updateOfflineProductRows(pending, draft, merged, retryNow)
        }
        Log.i(TAG, "Offline product ${pending.uuid} edited before upload (" +
            "${changed.joinToString()})")
        _state.value = _state.value.copy(pendingUploadCount = pendingWork())
        return JSONObject()
            .put("status", "success")
            .put("message", "Saved on this tablet. It uploads when the internet is back.")
            .put("product_id", tempId)
            .toString()
    }

    /**
     * True when the barcode already names something other than
     * [productId]: a cached product or size of the same company, an
     * alias elsewhere in the same company, or a product of the same
     * company still waiting to be uploaded.
     */
    private suspend fun barcodeTakenElsewhere(
        companyId: Long,
        code: String,
        productId: Long,
    ): Boolean {
        val product = db.productDao().findByBarcode(code, companyId)
        if (product != null && product.id != productId) return true
        val size = db.productUnitQuantityDao().findByBarcode(code, companyId)
        // Sizes are compared by owning product, so a size of productId itself is no conflict.
        if (size != null && size.productId != productId) return true
        if (db.productUnitQuantityBarcodeAliasDao().countElsewhere(code, productId, companyId) > 0) {
            return true
        }
        return db.pendingProductDao().findWaitingByBarcode(companyId, code) != null
    }

  internal suspend fun applyEditToRows(
    companyId: Long,
    productId: Long,
    unitQuantityId: Long?,
    changes: OfflineProducts.EditChanges
  ) {
    val product = db.productDao().findById(productId, companyId)
    if (product != null) {
      db.productDao().upsertAll(
        listOf(
          product.copy(
            name = changes.name ?: product.name,
            barcode = changes.barcode ?: product.barcode,
            categoryId = changes.categoryId ?: product.categoryId,
            // The tax group from the edit, including a null one, is only
            // applied when the edit changed the category.
            taxGroupId = if (changes.categoryId != null) changes.taxGroupId else product.taxGroupId,
            taxType = changes.taxType ?: product.taxType
          )
        )
      )
    }

    // Without a unit id, only the product row is updated.
    val unitId = unitQuantityId ?: return
    val unit = db.productUnitQuantityDao().findByIds(listOf(unitId), companyId).firstOrNull() ?: return

    // The stock change is added to the stored quantity, so every re-application of the same edit
    // adds it again. Rounding turns 0.1 + 0.2 = 0.30000000000000004 into 0.3. The mrp comes from
    // the edit only when mrpChanged is set, so a null mrp can clear the value.
    db.productUnitQuantityDao().upsertAll(
      listOf(
        unit.copy(
          salePrice = changes.prices?.salePrice ?: unit.salePrice,
          salePriceGross = changes.prices?.gross ?: unit.salePriceGross,
          salePriceNet = changes.prices?.net ?: unit.salePriceNet,
          salePriceTax = changes.prices?.tax ?: unit.salePriceTax,
          // Rounded to five decimal places.
          quantity = Math.round((unit.quantity + changes.stockChange) * 100000.0) / 100000.0,
          mrp = if (changes.mrpChanged) changes.mrp else unit.mrp
        )
      )
    )

    // A null alias list leaves the unit's aliases untouched. An empty list deletes them all,
    // because the delete runs and nothing is inserted after it.
    val aliases = changes.aliases ?: return
    db.productUnitQuantityBarcodeAliasDao().deleteByUnitQuantityId(unit.id)
    if (aliases.isNotEmpty()) {
      db.productUnitQuantityBarcodeAliasDao().upsertAll(
        aliases.map { barcode ->
          ProductUnitQuantityBarcodeAliasEntity(
            companyId = companyId,
            productId = productId,
            unitQuantityId = unit.id,
            barcode = barcode
          )
        }
      )
    }
  }


  /**
   * Re-applies the waiting pending edits of the given products onto their
   * local rows. Edits whose changes can't be parsed are skipped.
   */
  internal suspend fun reapplyPendingEdits(companyId: Long, productIds: List<Long>) {
    // Each lookup gets at most 500 distinct product ids.
    for (ids in productIds.distinct().chunked(SQL_CHUNK)) {
      val edits = db.pendingProductEditDao().findWaitingFor(companyId, ids)
      for (edit in edits) {
        // A missing price field makes getDouble throw, which drops the whole edit, not only its
        // prices.
        val changes = runCatching { editChangesFrom(edit.changes) }.getOrNull() ?: continue
        applyEditToRows(companyId, edit.productId, edit.unitQuantityId, changes)
      }
    }
  }


  /**
   * Nulls are written as JSONObject.NULL so that editChangesFrom reads them back as null.
   */
  private fun editChangesJson(c: OfflineProducts.EditChanges): JSONObject = JSONObject()
    .put("name", c.name ?: JSONObject.NULL)
    .put("barcode", c.barcode ?: JSONObject.NULL)
    .put("previous_barcode", c.previousBarcode ?: JSONObject.NULL)
    .put("category_id", c.categoryId ?: JSONObject.NULL)
    .put("tax_group_id", c.taxGroupId ?: JSONObject.NULL)
    .put("tax_type", c.taxType ?: JSONObject.NULL)
    .put(
      "prices",
      c.prices?.let {
        JSONObject()
          .put("sale_price", it.salePrice)
          .put("gross", it.gross)
          .put("net", it.net)
          .put("tax", it.tax)
      } ?: JSONObject.NULL
    )
    .put("mrp_changed", c.mrpChanged)
    .put("mrp", c.mrp ?: JSONObject.NULL)
    .put("stock_change", c.stockChange)
    .put("aliases", c.aliases?.let { JSONArray(it) } ?: JSONObject.NULL)


  /**
   * A missing stock_change reads as 0.0, and missing aliases read as null, so both leave the row
   * as it is.
   */
  private fun editChangesFrom(json: String): OfflineProducts.EditChanges {
    val o = JSONObject(json)
    // isNull is also true for a missing key, so absent keys read as null, that is, unchanged.
    fun str(key: String): String? = if (o.isNull(key)) null else o.optString(key)
    fun lng(key: String): Long? = if (o.isNull(key)) null else o.optLong(key)
    val p = o.optJSONObject("prices")
    return OfflineProducts.EditChanges(
      name = str("name"),
      barcode = str("barcode"),
      previousBarcode = str("previous_barcode"),
      categoryId = lng("category_id"),
      taxGroupId = lng("tax_group_id"),
      taxType = str("tax_type"),
      prices = p?.let {
        OfflineProducts.Prices(
          salePrice = it.getDouble("sale_price"),
          gross = it.getDouble("gross"),
          net = it.getDouble("net"),
          tax = it.getDouble("tax")
        )
      },
      mrpChanged = o.optBoolean("mrp_changed", false),
      mrp = if (o.isNull("mrp")) null else o.optDouble("mrp"),
      stockChange = o.optDouble("stock_change", 0.0),
      aliases = o.optJSONArray("aliases")?.let { arr ->
        (0 until arr.length()).map { arr.getString(it) }
      }
    )
  }

    /**
     * Uploads due queued offline product edits, one at a time.
     * Returns true if the server reported the sign-in as expired, which stops the pass.
     */
    private suspend fun uploadPendingEdits(): Boolean {
        val now = System.currentTimeMillis()
        // Only edits whose next attempt is due at this moment are picked up.
        for (edit in db.pendingProductEditDao().findDue(now)) {
            // Resolve the server id of the product this edit targets.
            val productId: Long = if (edit.productId < 0L) {
                // A product created offline: the edit needs its server id, so it
                // waits (deferred, not failed) until the product itself is uploaded.
                val pending = db.pendingProductDao().findByTempId(edit.productId)
                val serverId = pending?.serverProductId
                if (serverId == null) {
                    // If no pending product row exists, the edit's own name is shown instead.
                    val productName = pending?.name ?: edit.name
                    // The wait is not counted as an attempt. It is checked again 30 s later: now +
                    // 30_000 ms.
                    db.pendingProductEditDao().update(
                        edit.copy(
                            lastError = "Waiting for the new product \"$productName\" to upload first.",
                            nextAttemptAtMs = now + WAITING_FOR_PRODUCT_MS,
                        ),
                    )
                    continue
                }
                serverId
            } else {
                edit.productId
            }

            try {
                // Send the row's uuid along with the payload as client_uuid.
                val body = JSONObject(edit.payload).put("client_uuid", edit.uuid).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val response = api.updateQuickProductRaw(productId, body)

                val responseBody = if (response.isSuccessful) response.body() else response.errorBody()
                // The body can be read only once, so it is read into a string here and parsed from
                // that copy.
                val raw = responseBody?.string().orEmpty()
                // A body that is not JSON gives null here, so the message falls back to the status
                // code, for example "HTTP 502".
                val json = runCatching { JSONObject(raw) }.getOrNull()
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "HTTP ${response.code()}"

                // Only a 200 whose JSON says "success" counts. Any other 2xx, or a 200 with
                // another or no status, goes through the failure branches below.
                val success = response.code() == 200 && json?.optString("status") == "success"
                if (success) {
                    db.pendingProductEditDao().update(
                        edit.copy(status = "uploaded", attempts = edit.attempts + 1, lastError = null),
                    )
                    Log.i(TAG, "Offline product edit ${edit.uuid} uploaded (product $productId)")
                    continue
                }

                when (response.code()) {
                    // Sign-in expired: record it and stop the pass.
                    401 -> {
                        failEdit(edit, now, "Sign-in has expired — sign in again on this device to upload this edit.")
                        return true
                    }
                    // The product no longer exists — the edit can never apply, so
                    // reject it rather than retrying.
                    404 -> {
                        db.pendingProductEditDao().update(
                            edit.copy(
                                status = "rejected",
                                attempts = edit.attempts + 1,
                                lastError = "This product is no longer on the server (deleted?): the edit made offline was not applied.",
                            ),
                        )
                        Log.w(TAG, "Offline product edit ${edit.uuid} dropped: product $productId is gone from the server")
                    }
                    // Any other rejection: set the edit aside or schedule a retry.
                    else -> setAsideOrRetry(edit, productId, now, response.code(), message)
                }
            } catch (e: IOException) {
                // No connection — record it and stop the whole pass.
                failEdit(edit, now, "No connection to the server.")
                // Returning false ends the pass without reporting an expired sign-in. The edits
                // not yet reached stay queued.
                return false
            } catch (e: Exception) {
                // Any other exception fails only this edit, and the loop goes on to the next one.
                failEdit(edit, now, e.message ?: e.toString())
            }
        }
        return false
    }

    private suspend fun failEdit(row: PendingProductEditEntity, now: Long, message: String) {
        db.pendingProductEditDao().update(
            row.copy(
                status = "failed",
                attempts = row.attempts + 1,
                nextAttemptAtMs = now + backoffMillis(row.attempts),
                lastError = message,
            ),
        )
        Log.w(TAG, "Offline product edit ${row.uuid} not uploaded: $message")
    }

    // An edit is set aside only when the server refuses it with the same
    // non-transient 4xx error twice in a row; anything else is retried later.
    private suspend fun setAsideOrRetry(
        row: PendingProductEditEntity,
        productId: Long,
        now: Long,
        code: Int,
        message: String,
    ) {
        // Set aside only a non-transient 4xx whose message matches the error already stored,
        // meaning the second identical refusal in a row. The first refusal goes through failEdit,
        // which records that message.
        if (code !in 400..499 || code in RETRIED_EDIT_CODES || row.lastError != message) {
            failEdit(row, now, message)
            return
        }
        val fresh = try {
            catalogPullStartedAtMs = System.currentTimeMillis()
            // Pull the server's current copy of the product so the local cache
            // drops the refused edit.
            api.getSyncChangesPage(null, productId - 1L, RESTORE_PAGE_SIZE)
                .products.updated
                .filter { it.id == productId }
        } catch (e: Exception) {
            // If the pull fails, the edit stays "failed" with the same lastError, so the next
            // identical refusal tries setting it aside again.
            failEdit(row, now, message)
            return
        }
        // The refreshed product and the "refused" status commit together, so the cache never drops
        // the edit while the row still looks pending.
        db.withTransaction {
            setAsideProductEdit(row, message, fresh)
        }
        Log.w(TAG, "Offline product edit ${row.uuid} refused by the server, set aside: $message")
    }

    private suspend fun refusedEditsNotice(): String? {
        val companyId = serverConfigStore.getCompanyId() ?: return null
        return OfflineProducts.refusedEditsNotice(
            db.pendingProductEditDao().findRefused(companyId).map { it.name to it.lastError },
        )
    }

    suspend fun resolveRefusedEdits(productId: Long) {
        val companyId = serverConfigStore.getCompanyId() ?: return
        // The notice is rebuilt only when some row was actually marked redone.
        if (db.pendingProductEditDao().markRedone(companyId, productId) > 0) {
            Log.i(TAG, "Refused offline edit of product $productId redone")
            _state.value = _state.value.copy(refusedEdits = refusedEditsNotice())
        }
    }

    /**
     * Uploads the pending products that are due. Returns true if the session has expired
     * (HTTP 401 from the create call); a connection error stops the run and returns false.
     */
    private suspend fun uploadPendingProducts(): Boolean {
        // One timestamp serves both the due check and every failure recorded in this run.
        val now = System.currentTimeMillis()
        for (row in db.pendingProductDao().findDue(now)) {
            try {
                val body = JSONObject(row.payload).put("client_uuid", row.uuid).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val raw = api.createQuickProductRaw(body)
                val json = (if (raw.isSuccessful) raw.body() else raw.errorBody())?.string().orEmpty()
                val parsed = runCatching { JSONObject(json) }.getOrNull()
                // A missing or blank message falls back to the status code, for example "HTTP
                // 500".
                val message = parsed?.optString("message")?.ifBlank { null } ?: "HTTP ${raw.code()}"
                val data = parsed?.optJSONObject("data")
                val product = data?.optJSONObject("product")

                when {
                    // A 200 without status "success" or without a product object falls to the else
                    // branch and fails the row.
                    raw.code() == 200 && parsed?.optString("status") == "success" && product != null -> {
                        val size = defaultSize(product)
                        productOnServer(
                            row = row,
                            status = "uploaded",
                            productId = product.getLong("id"),
                            unitQuantityId = size?.optLong("id"),
                            unitId = size?.optLong("unit_id"),
                            note = null,
                        )
                    }

                    // Returns at once: rows after this one are not tried in this run, since every
                    // later create call would get the same 401.
                    raw.code() == 401 -> {
                        failProduct(row, now, "Sign-in has expired — sign in again on this device to upload this product.")
                        return true
                    }

                    // A barcode clash is first tried as a link to the existing product. The server
                    // message is recorded only if linking fails.
                    raw.code() == 422 && row.barcode != null &&
                        message.contains("already assigned to another product", ignoreCase = true) -> {
                        if (!linkToExisting(row)) failProduct(row, now, message)
                    }

                    else -> failProduct(row, now, message)
                }
            } catch (e: IOException) {
                // A lost connection stops the run instead of failing each remaining row in turn.
                // It returns false because it is not a session expiry.
                failProduct(row, now, "No connection to the server.")
                return false
            } catch (e: Exception) {
                // Any other error, such as a malformed stored payload or a product without an id,
                // fails only this row, and the loop goes on.
                failProduct(row, now, e.message ?: e.toString())
            }
        }
        return false
    }

    // --- Offline product upload (shop catalog) ----------------------------

    /**
     * Point this row at product rows that already exist on the server,
     * instead of creating anything. Which product to point at is decided
     * by the barcode search.
     *
     * @return true when the row is resolved and never needs an upload.
     */
    private suspend fun linkToExisting(row: PendingProductEntity): Boolean {
        val barcode = row.barcode ?: return false

        val response = api.productByBarcodeRaw(barcode)
        val search = runCatching {
            // A missing or non-JSON body makes the JSONObject constructor throw; runCatching turns
            // that into false, so the row stays queued for upload instead of being linked.
            JSONObject(response.body()?.string() ?: "")
        }.getOrNull() ?: return false

        val product = search.optJSONObject("product") ?: return false

        // Sizes are tried in order: the search's unitQuantity, the product's selectedUnitQuantity,
        // then its default size. With none of these the row is not linked.
        val unitQuantity = search.optJSONObject("unitQuantity")
            ?: product.optJSONObject("selectedUnitQuantity")
            ?: defaultSize(product)
            ?: return false

        // optLong gives 0 for a missing key, so any id of 0 or less counts as absent and the
        // search's unit id is used. unitId may still end up null.
        val unitId = unitQuantity.optLong("unit_id").takeIf { it > 0 }
            ?: search.optJSONObject("unit")?.optLong("id")

        productOnServer(
            row,
            status = "linked",
            productId = product.getLong("id"),
            unitQuantityId = unitQuantity.optLong("id"),
            unitId = unitId,
            note = "Already on the server as \"${product.optString("name")}\" (same barcode): sales use that product."
        )

        return true
    }

    /** The product's default selling size, or its first size when none is marked default. */
    private fun defaultSize(product: JSONObject): JSONObject? {
        val sizes = product.optJSONArray("unit_quantities") ?: return null

        val all = (0 until sizes.length()).map { sizes.getJSONObject(it) }

        // When the array is empty, optJSONObject(0) gives null.
        return all.firstOrNull { it.optBoolean("is_default_selling_unit") }
            ?: sizes.optJSONObject(0)
    }

    private suspend fun productOnServer(
        row: PendingProductEntity,
        status: String,
        productId: Long,
        unitQuantityId: Long?,
        unitId: Long?,
        note: String?
    ) {
        withContext(Dispatchers.IO) {
            // The writes in updateProductOnServer commit or roll back together.
            db.withTransaction {
                updateProductOnServer(
                    row,
                    status,
                    note,
                    productId,
                    unitQuantityId,
                    unitId
                )
            }
        }

        Log.i(TAG, "Offline product ${row.uuid} is product $productId on the server ($status)")
    }

    private suspend fun failProduct(row: PendingProductEntity, now: Long, message: String) {
        // The backoff uses the attempt count before this failure. For example, a row with attempts
        // = 0 becomes attempts = 1 and waits backoffMillis(0).
        db.pendingProductDao().update(
            row.copy(
                status = "failed",
                attempts = row.attempts + 1,
                nextAttemptAtMs = now + backoffMillis(row.attempts),
                lastError = message
            )
        )

        Log.w(TAG, "Offline product ${row.uuid} not uploaded: $message")
    }

    /** If a sale references an id that is a TEMP id, this gives the real one. */
    private fun resolutionOf(
        created: List<PendingProductEntity>,
        tempId: Long
    ): OfflineProducts.Resolution? {
        val row = created.firstOrNull {
            // One temp id is checked against both the product and unit-quantity temp ids. The
            // first matching row wins.
            it.tempProductId == tempId || it.tempUnitQuantityId == tempId
        } ?: return null
        return OfflineProducts.Resolution(
            name = row.name,
            productId = row.serverProductId,
            unitQuantityId = row.serverUnitQuantityId,
            unitId = row.serverUnitId
        )
    }

    suspend fun enqueueSale(request: CreateOrderRequest) = withSyncLock {
        val companyId = requireCompanyId()
        // rawOrder is left null, so the typed request is encoded with Moshi.
        enqueueSaleRow(
            companyId = companyId,
            request = request
        )
    }

    internal suspend fun enqueueSaleRow(companyId: Long, request: CreateOrderRequest, rawOrder: String? = null) {
        val adapter = moshi.adapter(CreateOrderRequest::class.java)
        db.pendingSyncQueueDao().enqueue(
            PendingSyncQueueEntity(
                companyId = companyId,
                entity = "sale",
                entityRef = request.uuid,
                action = "create",

                // When the order came from raw JSON, queue that JSON (wrapped)
                // instead of re-encoding the typed request.
                payload = rawOrder?.let { OfflineOrderBody.wrap(it) } ?: adapter.toJson(request),

                status = "pending",
                retryCount = 0,
                createdTime = System.currentTimeMillis(),
                syncTime = null
            )
        )
    }

    /**
     * Every check runs before anything is written, so a rejected sale leaves no rows behind.
     * Returns the payload's uuid.
     */
    suspend fun recordOfflineSale(payloadJson: String): String = queueGuard.withLock {
        // Refuse while a previous account's sales upload is still pending.
        if (serverConfigStore.isTenantSwitchPending()) {
            throw TenantSwitchBlockedException(
                "This device is finishing a previous account's sales upload before it can be used " +
                    "for a new account. Connect to the internet to let it finish.",
            )
        }
        val companyId = requireCompanyId()
        val payload = moshi.adapter(OfflineSalePayload::class.java).fromJson(payloadJson)
            ?: throw IllegalArgumentException("Malformed offline sale payload")

        // When registers are enabled, a sale must carry the open register.
        val enabled = db.storeSettingDao().get("ns_pos_registers_enabled")?.value
        /**
         * Only the exact string "true" turns this on. A missing setting or any other value lets a
         * sale through without a register.
         */
        if (enabled == "true" && payload.registerId == null) {
            throw RegisterRequiredException(
                "A cash register must be open before a sale can be recorded offline.",
            )
        }
        if (payload.products.isEmpty()) {
            throw IllegalArgumentException("This sale has no products, so it was not saved offline.")
        }
        /**
         * Rejecting a missing selling unit here is what lets the mapping below use
         * unitQuantityId!! without failing.
         */
        payload.products.firstOrNull { it.unitQuantityId == null }?.let {
            throw IllegalArgumentException(
                "Product ${it.productId} has no selling unit — cannot queue offline.",
            )
        }

        // Build the createOrder request from the payload; the order body JSON
        // is derived separately from the bridge payload.
        val apiBody = CreateOrderRequest(
            customerId = payload.customerId,
            type = payload.type,
            discountType = payload.discountType,
            discountPercentage = payload.discountPercentage,
            subtotal = payload.subtotal,
            shipping = payload.shipping,
            registerId = payload.registerId,
            uuid = payload.uuid,
            products = payload.products.map {
                OrderProductRequest(
                    productId = it.productId,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    unitQuantityId = it.unitQuantityId!!,
                    discountType = it.discountType,
                    discount = it.discount,
                    discountPercentage = it.discountPercentage,
                )
            },
            payments = payload.payments,
        )
        val apiBodyJson = OfflineOrderBody.fromBridgePayload(payloadJson)

        /**
         * Everything the sale writes is committed together, or none of it is if any step throws.
         */
        db.withTransaction {
            storeOfflineSale(
                payload,
                companyId,
                apiBody,
                apiBodyJson,
            )
        }

        /**
         * This runs after the commit and still under the lock, so the pending count includes this
         * sale.
         */
        _state.value = _state.value.copy(pendingUploadCount = pendingWork())
        payload.uuid
    }

    // ---- catalog: own resumable cursor, whole-store apply ----

    internal inner class RoomCatalogStore(
        internal val companyId: Long,
        internal val full: Boolean = false,
    ) : CatalogDownloader.Store {
        /**
         * Catalog progress is kept as JSON in the lastSyncAt field of the "catalog_download"
         * history row. If that JSON does not parse, this returns null.
         */
        override suspend fun loadProgress(): CatalogDownload? =
            db.syncHistoryDao().find("catalog_download")
                ?.lastSyncAt
                ?.let { runCatching { catalogDownloadAdapter.fromJson(it) }.getOrNull() }
        override suspend fun clearProgress() = db.syncHistoryDao().delete("catalog_download")
        /**
         * The page, the next progress and the cursor are applied in one transaction, so a failure
         * part way through rolls back the whole page.
         */
        override suspend fun applyPage(
            response: SyncChangesResponse,
            next: CatalogDownload?,
            cursor: String?,
        ) = db.withTransaction {
            applyCatalogPage(
                this@SyncManager,
                this@RoomCatalogStore,
                response,
                next,
                cursor,
            )
        }
        override suspend fun applyWhole(response: SyncChangesResponse) = db.withTransaction {
            applyCatalogWhole(this@SyncManager, this@RoomCatalogStore, response)
        }
    }

    // Room-backed store for the paged history download. Every page lands with its run cursor in
    // one transaction.
    internal inner class RoomHistoryStore(
        internal val companyId: Long,
        storeId: Long?,
        private val accessEpoch: Long,
    ) : HistoryDownloader.Store {
        // A null, zero or negative store id leaves the store unbound, so prune never removes other
        // stores' rows.
        internal val boundStore = storeId?.takeIf { it > 0 }

        // A stored state that fails to parse reads as null, the same as having no row.
        override suspend fun loadState(): HistoryState? =
            db.syncHistoryDao().find(SYNC_HISTORY_ID)?.let { runCatching { historyStateAdapter.fromJson(it.lastSyncAt) }.getOrNull() }

        override suspend fun loadProgress(): HistoryDownload? =
            loadRun(SYNC_HISTORY_DOWNLOAD_ID)

        override suspend fun clearProgress() { db.syncHistoryDao().delete(SYNC_HISTORY_DOWNLOAD_ID) }

        override suspend fun loadRefill(): HistoryDownload? =
            loadRun(SYNC_HISTORY_REFILL_ID)

        override suspend fun clearRefill() { db.syncHistoryDao().delete(SYNC_HISTORY_REFILL_ID) }

        private suspend fun loadRun(row: String): HistoryDownload? =
            db.syncHistoryDao().find(row)
                ?.let { runCatching { historyDownloadAdapter.fromJson(it.lastSyncAt) }.getOrNull() }

        override suspend fun applyPage(
            page: HistoryPage, deleted: List<Long>, next: HistoryDownload?, done: HistoryState?,
            refill: Boolean,
        ) {
            // A refill run and a normal download keep separate cursors, so one never resumes the
            // other.
            val progressId = if (refill) SYNC_HISTORY_REFILL_ID else SYNC_HISTORY_DOWNLOAD_ID
            // The cursor rides the page's own commit: losing a page never advances the run.
            db.withTransaction {
                roomHistoryApplyPage(this@RoomHistoryStore, deleted, page, next, progressId, done)
            }
        }

        // Documents that arrive without details keep the details text already stored for them.
        internal suspend fun keepingDetails(documents: List<HistoryDocument>): List<HistoryDocument> {
            val known = documents.filter { !it.hasDetails }.map { it.id }
            if (known.isEmpty()) return documents
            // Ids are de-duplicated and queried at most 500 at a time, so 1,200 ids take three
            // queries of 500, 500 and 200.
            val stored = known.distinct().chunked(SQL_CHUNK).flatMap {
                db.historyDao().documentsOf(companyId, it)
            }.mapNotNull { row -> row.text?.let { row.id to it } }.toMap()
            return documents.map { document ->
                if (document.hasDetails) document
                else stored[document.id]?.let { HistoryFeed.keepDetails(document, it) } ?: document
            }
        }

        // Persists only while the access epoch is still the one this store was created with.
        override suspend fun saveAccess(access: HistoryAccess) {
            // The epoch check runs under the same lock that guards the epoch, so a store created
            // under an older epoch never writes the access row.
            historyAccessGuard.withLock {
                if (historyAccessEpoch == accessEpoch) {
                    db.syncHistoryDao().upsert(SyncHistoryEntity(
                        SYNC_HISTORY_ACCESS_ID, historyAccessAdapter.toJson(access), System.currentTimeMillis()))
                }
            }
        }

        // Local orders missing from the server's id list are deleted; the new state commits with
        // them.
        override suspend fun applyIds(ids: List<Long>, state: HistoryState) {
            db.withTransaction {
                applyHistoryIds(ids, this@SyncManager, this@RoomHistoryStore, state)
            }
        }

        // Forgets the history cursor; the stored history rows are kept.
        override suspend fun dropCursor() {
            roomHistoryDropCursor(this)
        }

        internal suspend fun prune(from: String) {
            db.historyDao().pruneLinesBefore(companyId, from)
            db.historyDao().pruneOrdersBefore(companyId, from)
            // When bound to a store, rows of every other store are removed as well.
            boundStore?.let {
                db.historyDao().deleteLinesOfOtherStores(companyId, it)
                db.historyDao().deleteOtherStores(companyId, it)
            }
        }
    }

    // Keeps catalog refill progress as JSON in the sync history table.
    internal inner class RoomRefillStore(internal val companyId: Long) : CatalogDownloader.Store {
        override suspend fun loadProgress(): CatalogDownload? {
            val entity = db.syncHistoryDao().find(REFILL_HISTORY_KEY) ?: return null
            // The progress JSON lives in the lastSyncAt column; unreadable or malformed JSON is
            // treated as no saved progress, same as a missing row.
            return runCatching { catalogDownloadAdapter.fromJson(entity.lastSyncAt) }.getOrNull()
        }

        override suspend fun clearProgress() {
            db.syncHistoryDao().delete(REFILL_HISTORY_KEY)
        }

        override suspend fun applyPage(
            response: SyncChangesResponse,
            next: CatalogDownload?,
            cursor: String?,
        ) {
            // One Room transaction so everything roomRefillApplyPage writes for this page,
            // given the next progress, commits or rolls back together. The cursor is not used:
            // the refill never moves the catalog version.
            db.withTransaction {
                roomRefillApplyPage(
                    store = this@RoomRefillStore,
                    response = response,
                    next = next,
                )
            }
        }

        override suspend fun applyWhole(response: SyncChangesResponse) {
            // The whole response is applied in one transaction, so a failure leaves no partial
            // result.
            db.withTransaction {
                applyWholeRefill(
                    store = this@RoomRefillStore,
                    response = response,
                )
            }
        }
    }
}
