package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SyncManager(
    internal val db: AppDatabase,
    internal val serverConfigStore: ServerConfigStore,
) {

    companion object {
        private val UUID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** Serialises offline product queueing so two calls never take the same temporary ids. */
        private val queueGuard = Mutex()
    }

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    private class OfflineProductDraft(
        val json: JSONObject,
        val product: ProductEntity,
        val size: ProductUnitQuantityEntity,
    )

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
        val line = db.pendingProductDao().lowestTempId() ?: -1_000_000L
        /**
         * New temporary ids are the two just below the lowest in use. With none queued, the base
         * is -1,000,000, so this draft gets -1,000,001 and -1,000,002.
         */
        val (draft, draftError) = draftOfflineProduct(companyId, payload, line - 1, line - 2, uuid, null)
        if (draft == null) {
            return@withLock error(draftError ?: "The product could not be saved on this tablet.")
        }

        /**
         * This runs while the guard is still held, so the next call already sees these ids as the
         * lowest.
         */
        withContext(Dispatchers.IO) { persistOfflineProduct(uuid, companyId, draft, payloadJson) }
        Log.i("SyncManager", "Product saved offline: $uuid (${draft.product.id})")
        /**
         * The pending count is refreshed only after the product is stored.
         */
        _state.value = _state.value.copy(pendingCount = pendingWork())
        success(draft.json.toString())
    }
}
