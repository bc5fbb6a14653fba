package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SyncManager(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore
) {
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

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
            val categoryId = "category_id" in changed
            val category = if (categoryId) db.categoryDao().findById(payload.optLong("category_id"), companyId) else null
            val taxGroupId = if (categoryId) category?.taxGroupId else product.taxGroupId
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
                categoryKnown = !(categoryId && category == null),
                barcodeTaken = "barcode" in changed && !barcode.isNullOrEmpty()
                    && barcode != product.barcode
                    && barcodeTakenElsewhere(companyId, barcode, productId),
                conflictingBarcode = additionalBarcodes?.firstOrNull { barcodeTakenElsewhere(companyId, it, productId) },
                resultingQty = stockChange?.let { unit.quantity + it },
                allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
            )?.let { return fail(it) }

            val plan = OfflineProducts.editChanges(
                changed = changed,
                name = name,
                barcode = barcode,
                currentBarcode = product.barcode,
                categoryId = category?.id,
                categoryTaxGroup = category?.taxGroupId,
                offlinePrice = sellingPrice.takeIf { !it.isNaN() },
                currentPrice = if (withTax) unit.salePriceGross else unit.salePriceNet,
                taxRate = taxRate,
                separate = withTax,
                mrp = mrp?.toDoubleOrNull(),
                stockChange = stockChange,
                additionalBarcodes = additionalBarcodes
            )
            val effectiveName = plan.name ?: product.name
            // This writes into payload itself. The stored JSON carries the uuid actually used,
            // including a freshly minted one.
            val offlinePayload = payload.put("client_uuid", uuid).toString()
            val planJson = editChangesJson(plan).toString()
            val edit = PendingProductEditEntity(
                uuid = uuid, companyId = companyId, productId = productId, unitId = unit.id,
                productName = effectiveName, payloadJson = offlinePayload, changesJson = planJson,
                createdAt = System.currentTimeMillis()
            )

            // Store the pending edit off the main thread.
            withContext(Dispatchers.IO) {
                db.pendingProductEditDao().insert(edit)
            }
            Log.i("SyncManager", "Product edit saved offline: $uuid ($productId: ${changed.joinToString()})")
            db.pendingProductEditDao().markRedone(companyId, productId)
            // Refresh the pending count and the refused-edits notice.
            _state.value = _state.value.copy(pendingCount = pendingWork(), refusedNotice = refusedEditsNotice())
            return succeed(productId)
        }
    }

    companion object {
        /**
         * Matches lowercase hex only. The incoming client_uuid is lowercased before it is tested
         * against this.
         */
        private val UUID_PATTERN = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        /**
         * Held in the companion object, so one lock covers every SyncManager instance. The uuid
         * lookup and the insert therefore run as one step, and two concurrent calls with the same
         * uuid cannot both queue an edit.
         */
        private val queueGuard = Mutex()
    }
}
