package co.misaro.betterpos.ui

import androidx.sqlite.db.SimpleSQLiteQuery
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.sync.HistoryAccess
import co.misaro.betterpos.sync.HistoryDownloader
import co.misaro.betterpos.sync.HistoryFinder
import co.misaro.betterpos.sync.HistoryState
import co.misaro.betterpos.sync.KeptCatalog
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers order-history requests from the tablet's offline copy, in the
 * shape the web API gives them.
 *
 * A copy kept for another store or another cashier is never served.
 */
class OfflineHistory(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val now: () -> Long = { System.currentTimeMillis() }
) {

    /**
     * An answer in the web API envelope: the response code and the JSON
     * value itself (object or array).
     */
    class Answer(val status: Int, val body: Any)

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val stateAdapter = moshi.adapter(HistoryState::class.java)
    private val accessAdapter = moshi.adapter(HistoryAccess::class.java)

    /**
     * Answers [kind] from the offline copy, or returns null when there is no
     * usable copy or the request is not one answered here.
     */
    suspend fun answer(kind: String, args: Map<String, String?>, companyId: Long): Answer? {
        /**
         * Both the owner check and the rights check must pass. Any null here means "not answered
         * here", not a refusal.
         */
        val state = state(companyId) ?: return null
        val access = access() ?: return null
        /**
         * A store id of zero or less is treated as no store.
         */
        val storeId = serverConfigStore.getStoreId()?.takeIf { it > 0L }
        return when (kind) {
            "history-order", "history-order-payments", "history-order-products" -> {
                // A missing or non-numeric id gives null, not a 404.
                val id = args["id"]?.trim()?.toLongOrNull() ?: return null
                // Opening an order needs its own right, apart from searching.
                if (!access.details) return refusedDetails()
                // The lookup is scoped to this company and to the configured store, or to no store
                // when none is set.
                val text = db.historyDao().document(id, companyId, storeId)
                // Text that is not valid JSON, or a document without "details", is answered as a
                // 404 rather than null, so the caller gets a definite answer instead of treating
                // the request as unanswered.
                val order = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?.takeIf { it.optJSONObject("details") != null }
                    ?: return Answer(
                        HttpURLConnection.HTTP_NOT_FOUND,
                        JSONObject().put("status", "error").put("message", NOT_IN_COPY)
                    )
                // Products and payments are answered as bare arrays; the order itself is answered
                // as its details object.
                when (kind) {
                    "history-order-products" ->
                        Answer(HttpURLConnection.HTTP_OK, order.optJSONArray("products") ?: JSONArray())
                    "history-order-payments" ->
                        Answer(HttpURLConnection.HTTP_OK, order.optJSONArray("payments") ?: JSONArray())
                    else -> order(state, order)
                }
            }
            "history-find" -> {
                if (!access.find) return refusedFind()
                find(companyId, storeId, state, args)
            }
            "history-options" -> {
                if (!access.find) return refusedFind()
                options(state)
            }
            else -> null
        }
    }

    /** The synced history state, or null when no usable copy exists. */
    private suspend fun state(companyId: Long): HistoryState? {
        val row = db.syncHistoryDao().find(KEY_HISTORY) ?: return null
        // The row's lastSyncAt column holds the serialized state JSON, not a timestamp.
        val raw = row.lastSyncAt ?: return null
        // An unparsable state counts as no copy, so the caller gets null.
        val state = runCatching { stateAdapter.fromJson(raw) }.getOrNull() ?: return null
        // A copy kept for another owner must not be served.
        val storeId = serverConfigStore.getStoreId()
        if (KeptCatalog.belongsElsewhere(state.owner, companyId, storeId)) return null
        return state
    }

    /** The synced access rights, if they belong to the signed-in cashier. */
    private suspend fun access(): HistoryAccess? {
        val row = db.syncHistoryDao().find(KEY_ACCESS) ?: return null
        val raw = row.lastSyncAt ?: return null
        val access = runCatching { accessAdapter.fromJson(raw) }.getOrNull() ?: return null
        // A copy kept from another cashier must not grant this one's rights.
        val signedInUserId = serverConfigStore.getSignedInUserId() ?: return null
        return access.takeIf { it.userId == signedInUserId }
    }

    /**
     * Runs a history search through [HistoryFinder], in SQL by Room against
     * the synced documents.
     */
    private suspend fun find(
        companyId: Long,
        storeId: Long?,
        state: HistoryState,
        input: Map<String, String?>
    ): Answer {
        val finder = HistoryFinder(RoomSource(companyId), storeId)
        val today = HistoryFinder.storeToday(timezoneOf(state), now())
        val found = try {
            finder.find(companyId, input, today)
        } catch (refusal: HistoryFinder.Refusal) {
            // The errors object maps the refused field to a list holding its message.
            return Answer(
                422,
                JSONObject()
                    .put("message", refusal.message)
                    .put("errors", JSONObject().put(refusal.field, JSONArray().put(refusal.message)))
            )
        }
        val data = JSONArray()
        for (raw in found.documents) {
            // Unparsable documents and documents without "row" are skipped, so data can hold fewer
            // entries than per_page even when total says more exist.
            val row = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            val header = row.optJSONObject("row") ?: continue
            // Each synced order carries all of its lines, so the matching
            // ones are listed with the order.
            data.put(header.put(
                "matched_lines",
                if (found.search.listsLines) {
                    matchedLines(companyId, row.optJSONArray("products"), found.search)
                } else {
                    JSONArray()
                }
            ))
        }
        val counts = JSONObject()
        for ((status, count) in found.counts) {
            counts.put(status, count.toInt())
        }
        return Answer(
            HttpURLConnection.HTTP_OK,
            JSONObject()
                .put("data", data)
                .put("total", found.total)
                .put("per_page", found.perPage)
                .put("current_page", found.currentPage)
                .put("last_page", found.lastPage)
                .put("counts", counts)
                .put(
                    "range",
                    JSONObject()
                        .put("preset", found.rangePreset)
                        .put("from", found.rangeFrom ?: JSONObject.NULL)
                        .put("to", found.rangeTo ?: JSONObject.NULL)
                )
                .put(
                    "search",
                    JSONObject()
                        .put("mode", found.criteria.mode)
                        .put("text", found.criteria.search)
                        .put("kind", found.search.kind)
                        .put(
                            "product",
                            found.search.product?.let(::productJson) ?: JSONObject.NULL
                        )
                        .put("matched_products", found.search.matchedProducts ?: JSONObject.NULL)
                        .put("matched_customers", found.search.matchedCustomers ?: JSONObject.NULL)
                )
                .put("offline_copy", offlineCopy(state))
        )
    }

    /**
     * The lines of one order that match [search], merged per product, size
     * and name, with their quantities, amounts and line counts summed.
     */
    private suspend fun matchedLines(
        companyId: Long,
        products: JSONArray?,
        search: HistoryFinder.Search
    ): JSONArray {
        // Insertion order keeps merged lines in the order they first appear in the order.
        val lines = LinkedHashMap<String, JSONObject>()
        val source = products ?: JSONArray()
        for (index in 0 until source.length()) {
            val product = source.optJSONObject(index) ?: continue
            val productId = product.longOrNull("product_id")
            val unitQuantityId = product.longOrNull("unit_quantity_id")
            val baseSourceId = product.longOrNull("base_unit_source_id")
            // A JSON null name becomes "" rather than the text "null".
            val name = if (product.isNull("name")) "" else product.optString("name")
            val unitId = product.longOrNull("unit_id")
            if (!HistoryFinder.lineMatches(search, productId, unitQuantityId, baseSourceId, unitId, name)) {
                continue
            }
            // The base unit source wins over the line's own size; a zero id counts as absent.
            val size = baseSourceId?.takeIf { it != 0L } ?: unitQuantityId?.takeIf { it != 0L }
            // For example, product 12, size 34 and name "Cola" give "12:34:cola". Names merge
            // regardless of case, and the first spelling seen is the one shown.
            val key = "${productId ?: ""}:${size ?: ""}:${name.lowercase()}"
            // The product and size are read from the database only once per merged key.
            val line = lines.getOrPut(key) {
                val local = productId?.let { db.productDao().findById(it, companyId) }
                val sourceBarcode = size?.let {
                    db.productUnitQuantityDao().findByIds(listOf(it), companyId).firstOrNull()?.barcode
                }
                JSONObject()
                    .put("product_id", productId ?: JSONObject.NULL)
                    .put("unit_quantity_id", size ?: JSONObject.NULL)
                    .put("name", name)
                    .put("unit_name", if (product.isNull("unit_name")) JSONObject.NULL else product.optString("unit_name"))
                    .put("barcode", displayBarcode(sourceBarcode, size, local?.barcode) ?: JSONObject.NULL)
                    .put("item_code", local?.sku ?: JSONObject.NULL)
                    .put("quantity", 0.0)
                    .put("amount", 0.0)
                    .put("lines", 0)
            }
            // Each sum is rounded so float drift does not pile up, e.g. 0.1 + 0.2 gives 0.3 rather
            // than 0.30000000000000004. NaN and infinite values add nothing.
            line.put("quantity", round5(line.optDouble("quantity", 0.0) + product.optDouble("quantity", 0.0).finiteOrZero()))
            line.put("amount", round5(line.optDouble("amount", 0.0) + product.optDouble("total_price", 0.0).finiteOrZero()))
            // Counts the order lines merged into this entry.
            line.put("lines", line.optInt("lines", 0) + 1)
        }
        return JSONArray().apply { for (line in lines.values) put(line) }
    }

    /**
     * The form options last synced, stamped with `today` and `now` in the
     * store's zone at answer time.
     */
    private fun options(state: HistoryState): Answer? {
        // The return inside runCatching leaves options itself, so a state without context answers
        // null.
        val root = runCatching { JSONObject(state.context ?: return null) }.getOrNull() ?: return null
        val options = root.optJSONObject("options") ?: return null
        val timezone = timezoneOf(state)
        return Answer(
            HttpURLConnection.HTTP_OK,
            options
                .put("today", HistoryFinder.storeToday(timezone, now()))
                .put("now", HistoryFinder.storeNow(timezone, now()))
                .put("offline_copy", offlineCopy(state))
        )
    }

    private fun order(state: HistoryState, document: JSONObject): Answer {
        val details = document.optJSONObject("details")
            ?: return Answer(
                HttpURLConnection.HTTP_NOT_FOUND,
                JSONObject().put("status", "error").put("message", NOT_IN_COPY)
            )
        // The screen reads products and payments inside details; fill them
        // in from the document when missing.
        if (!details.has("products")) details.put("products", document.optJSONArray("products") ?: JSONArray())
        if (!details.has("payments")) details.put("payments", document.optJSONArray("payments") ?: JSONArray())
        // The copy's date and window ride inside the details object the screen reads.
        return Answer(HttpURLConnection.HTTP_OK, details.put("offline_copy", offlineCopy(state)))
    }

    /** When the offline copy was taken and which days it covers. */
    private fun offlineCopy(state: HistoryState): JSONObject {
        // Days fall back to 30 when the state does not give a window.
        return JSONObject()
            .put("as_of", state.asOf ?: JSONObject.NULL)
            .put("from", state.windowFrom ?: JSONObject.NULL)
            .put("days", state.windowDays ?: HistoryDownloader.WINDOW_DAYS)
    }

    /** The store's time zone from the synced context, or null when it has none. */
    private fun timezoneOf(state: HistoryState): String? {
        val root = runCatching { JSONObject(state.context ?: return null) }.getOrNull() ?: return null
        // A top-level zone wins over the zone in options; a blank zone counts as none.
        root.optString("timezone").takeIf { it.isNotBlank() }?.let { return it }
        // Otherwise the zone given with the options.
        return root.optJSONObject("options")
            ?.optString("timezone")
            ?.takeIf { it.isNotBlank() }
    }

    /** Refusal when the cashier may not search orders. */
    private fun refusedFind(): Answer =
        Answer(403, JSONObject().put("status", "error").put(
            "message",
            "Your don't have enough permission (\"nexopos.create.orders, nexopos.read.orders\") to perform this action."
        ))

    /** Refusal when the cashier may not open an order. */
    private fun refusedDetails(): Answer =
        Answer(403, JSONObject().put("status", "error").put(
            "message",
            "Your don't have enough permission (\"nexopos.read.orders\") to perform this action."
        ))

    private fun productJson(match: HistoryFinder.ProductMatch): JSONObject {
        return JSONObject()
            .put("product_id", match.productId)
            .put("unit_quantity_id", match.unitQuantityId ?: JSONObject.NULL)
            .put("unit_id", match.unitId ?: JSONObject.NULL)
            .put("matched_by", match.matchedBy)
            .put("code", match.code)
            .put("name", match.name)
            .put("unit_name", match.unitName ?: JSONObject.NULL)
    }

    /**
     * The barcode to show for a line: the size's own barcode unless it is
     * empty or ends in `-{sizeId}`; then the product's barcode, if it has
     * one, else the size's value as stored.
     */
    private fun displayBarcode(sizeBarcode: String?, sizeId: Long?, productBarcode: String?): String? {
        // For example, size 34 with barcode "ABC-34" falls back to the product's barcode if it has
        // one, else shows "ABC-34".
        if (!sizeBarcode.isNullOrEmpty() && !sizeBarcode.endsWith("-$sizeId")) {
            return sizeBarcode
        }
        return productBarcode.takeIf { !it.isNullOrEmpty() } ?: sizeBarcode
    }

    /** Rounds to five decimal places. */
    private fun round5(value: Double): Double = Math.round(value * 100000.0) / 100000.0

    /** A whole number from a JSON number or numeric string, or null. */
    private fun JSONObject.longOrNull(key: String): Long? {
        // JSON null or a missing key gives null. 12.7 gives 12, " 42 " gives 42, and the string
        // "4.0" gives null.
        if (isNull(key)) return null
        return when (val value = opt(key)) {
            is Number -> value.toDouble().takeIf { it.isFinite() }?.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
    }

    /** NaN and infinities count as zero. */
    private fun Double.finiteOrZero(): Double = if (isFinite()) this else 0.0

    /**
     * The [HistoryFinder.Source] backed by Room, scoped to one company.
     * The finder's `?` placeholders bind unchanged, in the same order.
     */
    private inner class RoomSource(private val companyId: Long) : HistoryFinder.Source {
        override suspend fun longs(query: HistoryFinder.SqlQuery): List<Long> {
            return db.historyDao().longs(query.toRoom())
        }

        override suspend fun strings(query: HistoryFinder.SqlQuery): List<String> {
            return db.historyDao().strings(query.toRoom())
        }

        override suspend fun statusCounts(query: HistoryFinder.SqlQuery): Map<String, Int> {
            // A null status is counted under "". If a status repeats, the last count wins.
            return db.historyDao().statusCounts(query.toRoom()).associate { (it.paymentStatus ?: "") to it.total }
        }

        override suspend fun idTexts(query: HistoryFinder.SqlQuery): List<Pair<Long, String>> {
            // A null text becomes "", so every id keeps a pair.
            return db.historyDao().idTexts(query.toRoom()).map { it.id to (it.text ?: "") }
        }

        override suspend fun productIdsNamed(tokens: List<String>, limit: Int): List<Long> {
            // Every token must occur in the name. The unary + stops SQLite from using an index on
            // companyId for that term.
            val predicates = tokens.joinToString(" AND ") { "name LIKE ?" }
            val sql = "SELECT id FROM products WHERE +companyId = ? AND $predicates ORDER BY id LIMIT ?"
            // Arguments follow the placeholders in order: company, one per token, then the limit.
            val args = mutableListOf<Any>(companyId)
            args.addAll(tokens.map { "%$it%" })
            args.add(limit)
            return db.historyDao().longs(SimpleSQLiteQuery(sql, args.toTypedArray()))
        }

        override suspend fun resolveProductCode(code: String): HistoryFinder.ProductMatch? {
            // Codes are tried in a fixed order, and the first hit wins: size barcode, size alias
            // barcode, the product's own barcode, an alternate barcode, then item code.
            db.productUnitQuantityDao().findByBarcode(code, companyId)?.let {
                return sizeMatch(it, "size_barcode", code)
            }
            db.productUnitQuantityBarcodeAliasDao().findUnitQuantityByAliasBarcode(code, companyId)?.let {
                return sizeMatch(it, "additional_barcode", code)
            }
            val product = db.productDao().findByOwnBarcode(code, companyId)
                ?: db.productAltBarcodeDao().productIds(code, companyId, 1).firstOrNull()
                    ?.let { db.productDao().findById(it, companyId) }
                // Last, the code may be the product's item code.
                ?: db.productDao().findBySku(code, companyId)
                ?: return null
            return HistoryFinder.ProductMatch(
                productId = product.id,
                unitQuantityId = null,
                unitId = null,
                matchedBy = if (product.sku == code && product.barcode != code) "item_code" else "product_barcode",
                code = code,
                name = product.name,
                unitName = null
            )
        }

        suspend fun sizeMatch(
            size: ProductUnitQuantityEntity,
            matchedBy: String,
            code: String
        ): HistoryFinder.ProductMatch? {
            // A size hit whose product is missing ends the lookup with null; resolveProductCode
            // returns this result without trying the product barcodes or item code.
            val product = db.productDao().findById(size.productId, companyId) ?: return null
            return HistoryFinder.ProductMatch(
                productId = product.id,
                unitQuantityId = size.id,
                unitId = size.unitId?.takeIf { it != 0L },
                matchedBy = matchedBy,
                code = code,
                name = product.name,
                unitName = size.unitName
            )
        }

        private fun HistoryFinder.SqlQuery.toRoom(): SimpleSQLiteQuery = SimpleSQLiteQuery(sql, args.toTypedArray())
    }

    private companion object {
        /**
         * Row keys in the sync history table for the state and the rights.
         */
        const val KEY_HISTORY = "history"
        const val KEY_ACCESS = "history_access"

        @Deprecated("Not for new callers.")
        const val NOT_IN_COPY =
            "This order is not in this tablet's offline copy of the last 30 days. Connect to the internet to open it."
    }
}
