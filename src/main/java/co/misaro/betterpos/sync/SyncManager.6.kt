package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.remote.SyncChangesResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/**
 * Coordinates the sync between this device and the cloud.
 */
class SyncManager(
    private val db: AppDatabase,
    private val imageCacheManager: ImageCacheManager,
    private val _state: MutableStateFlow<SyncState>,
) {
    // When the current catalog pull started.
    @Volatile private var catalogPullStartedAtMs: Long = 0L

    /** Pull product changes since the last catalog sync. */
    private suspend fun syncCatalog(companyId: Long) {
        catalogPullStartedAtMs = System.currentTimeMillis()
        val lastSyncAt = db.syncHistoryDao().find("catalog")?.lastSyncAt
        // No catalog history means this is the first catalog download.
        val firstRun = lastSyncAt == null

        val downloader = CatalogDownloader(
            syncApi = { since, cursor, limit -> api.catalogChanges(since, cursor, limit) },
            store = RoomCatalogStore(companyId, firstRun),
            onProgress = { productsSynced, total ->
                _state.value = _state.value.copy(
                    catalogProductsSynced = productsSynced,
                    catalogTotal = total,
                )
            },
        )
        // The finally block clears the progress fields even when the download fails or is
        // cancelled, so the UI never keeps showing stale progress.
        val progress = try {
            downloader.run(lastSyncAt = lastSyncAt)
        } finally {
            _state.value = _state.value.copy(
                catalogProductsSynced = null,
                catalogTotal = null,
            )
        }
        Log.i(
            "SyncManager",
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
    private suspend fun applyResources(companyId: Long, resources: SyncChangesResponse) {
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
            // Passing lastSyncAt = null always downloads the whole catalog, whatever the main
            // catalog's last sync time.
            val cursor = CatalogDownloader(
                syncApi = { since, cursor, limit -> api.catalogChanges(since, cursor, limit) },
                store = RoomRefillStore(companyId),
            ).run(lastSyncAt = null)

            Log.i(
                "SyncManager",
                "One-time catalog refill: ${cursor.products} products in ${cursor.pages} page(s), resumed=${cursor.resumed}, paged=${cursor.paged}",
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other failure is only
            // logged.
            throw error
        } catch (error: Exception) {
            Log.w("SyncManager", "The one-time catalog refill stopped; it continues at the next sync", error)
        }
    }

    /** Deletes the refill marker and its download cursor. */
    private suspend fun forgetRefill() {
        // Removing the marker makes refillCatalogOnce return early from then on.
        db.syncHistoryDao().delete("catalog_refill")
        db.syncHistoryDao().delete("catalog_refill_download")
    }

    companion object
}
