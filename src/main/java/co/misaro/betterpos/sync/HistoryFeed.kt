/*
 * Parses order-history JSON into HistoryPage and HistoryDocument values with Moshi's streaming
 * JsonReader, keeping only the members it knows and skipping the rest. page walks the top-level
 * object once. It hands each element of orders.updated to the private document parser, which reads
 * a copy of the value tree for its fields and also keeps the element's exact JSON text.
 * keepDetails rebuilds a bare document with the detail members of a stored one spliced in, then
 * parses the result through the same path. The loose converters long, double, string and bool turn
 * the untyped values from readJsonValue into Kotlin types and also accept numeric strings.
 */
package co.misaro.betterpos.sync

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import okio.BufferedSource
import java.io.IOException
import kotlin.math.abs
import kotlin.math.floor

/**
 * Parser for the order history feed: whole pages and single stored documents.
 */
object HistoryFeed {
    /** Parses a single stored document, or returns null when it can't be read. */
    fun document(json: String): HistoryDocument? = runCatching {
        // runCatching turns any exception from malformed input into null, and a top-level value
        // that is not an object also yields null through the private parser.
        document(JsonReader.of(Buffer().writeUtf8(json)))
    }.getOrNull()

    /**
     * Returns [bare] with the detail parts of [stored] merged in, or null when [bare] already has
     * details or [stored] has no `details` object.
     */
    fun keepDetails(bare: HistoryDocument, stored: String): HistoryDocument? {
        if (bare.hasDetails) return null
        // members keeps each top-level member's exact JSON text in order, so values are copied
        // without re-encoding.
        val oldRow = members(stored) ?: return null
        // Only details, products and payments are taken from stored, in stored's member order.
        val details = oldRow.filterKeys { it in DETAIL_PARTS }
        val detailObject = details["details"] ?: return null
        // A details member that is null, an array or a scalar is rejected, which matches
        // hasDetails needing an object.
        if (!detailObject.trimStart().startsWith("{")) return null
        val currentRow = members(bare.raw) ?: return null
        val merged = Buffer()
        // Each value is written from its JSON text through value(BufferedSource), so numbers and
        // nested objects pass through unchanged.
        JsonWriter.of(merged).use { writer ->
            fun member(name: String, value: String) {
                writer.name(name)
                writer.value(Buffer().writeUtf8(value))
            }
            writer.beginObject()
            // Detail members already in bare are dropped and replaced by stored's, which go
            // directly after row. For example, bare {id, row, products} merged with stored
            // {details, products} gives {id, row, details, products}.
            currentRow.forEach { (name, value) ->
                if (name !in DETAIL_PARTS) member(name, value)
                if (name == "row") details.forEach { (part, json) -> member(part, json) }
            }
            // When there is no row member, the stored detail parts are appended at the end of the
            // object instead.
            if (!currentRow.containsKey("row")) details.forEach { (name, json) -> member(name, json) }
            writer.endObject()
        }
        // Re-parsing the merged text makes the result's raw text and its fields come from the same
        // JSON; a failure gives null.
        return document(merged.readUtf8())
    }

    /**
     * Returns null for malformed JSON or a non-object. A repeated name keeps its first position
     * but the last value, because a LinkedHashMap keeps insertion order when a key is replaced.
     */
    private fun members(json: String): LinkedHashMap<String, String>? = runCatching {
        val reader = JsonReader.of(Buffer().writeUtf8(json))
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) return@runCatching null
        val values = linkedMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            values[name] = reader.nextSource().use { it.readUtf8() }
        }
        reader.endObject()
        values
    }.getOrNull()

    /** Top-level document members that carry the order details. */
    private val DETAIL_PARTS = setOf("details", "products", "payments")

    @Throws(IOException::class)
    fun page(json: String): HistoryPage = page(Buffer().writeUtf8(json))

    /**
     * Members may come in any order. A repeated scalar member overwrites the earlier one, while
     * documents and deleted keep collecting across repeated orders members.
     */
    @Throws(IOException::class)
    fun page(source: BufferedSource): HistoryPage {
        val reader = JsonReader.of(source)
        var serverVersion: String? = null
        var since: String? = null
        var windowFrom: String? = null
        var windowDays: Int? = null
        // Stays 0 when page is missing or has no integral after_id.
        var afterId = 0L
        var nextAfterId: Long? = null
        var hasMore = false
        var pageSize: Int? = null
        var totalOrders: Int? = null
        var scope: HistoryScope? = null
        var idsRequested: List<Long>? = null
        var context: String? = null
        var permissions: HistoryAccess? = null
        val documents = mutableListOf<HistoryDocument>()
        val deleted = mutableListOf<Long>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "server_version" -> serverVersion = reader.readJsonValue().string()
                "since" -> since = reader.readJsonValue().string()
                "window" -> (reader.readJsonValue() as? Map<*, *>)?.let { window ->
                    windowFrom = window["from"].string()
                    // days goes through long, so 7.5 gives null while "7" gives 7.
                    windowDays = window["days"].long()?.toInt()
                }
                "scope" -> scope = when (val value = reader.readJsonValue()) {
                    is Map<*, *> -> HistoryScope(
                        companyId = value["company_id"].long(),
                        storeId = value["store_id"].long(),
                    )
                    else -> null
                }
                "ids" -> {
                    // Only an array is an id list; any other value leaves the ids unknown (null).
                    val isArray = reader.peek() == JsonReader.Token.BEGIN_ARRAY
                    // The array check is taken before readArray consumes the value, because
                    // readArray treats a non-array the same as an empty array.
                    val values = mutableListOf<Long>()
                    // return@readArray ends only this element's lambda, and readJsonValue has
                    // already consumed the element, so non-integral ids are skipped: [1,"x",3]
                    // gives [1,3].
                    reader.readArray { values += reader.readJsonValue().long() ?: return@readArray }
                    if (isArray) idsRequested = values
                }
                "orders" -> when {
                    // A non-object orders value is consumed and leaves both lists empty.
                    reader.peek() != JsonReader.Token.BEGIN_OBJECT -> reader.skipValue()
                    else -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "updated" -> reader.readArray {
                                    // Elements that are not objects, or that lack row or an id,
                                    // are dropped without failing the page.
                                    document(reader)?.let(documents::add)
                                }
                                "deleted" -> reader.readArray {
                                    // Deleted ids that are not integral are dropped.
                                    reader.readJsonValue().long()?.let(deleted::add)
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                }
                "page" -> (reader.readJsonValue() as? Map<*, *>)?.let { paging ->
                    afterId = paging["after_id"].long() ?: 0L
                    nextAfterId = paging["next_after_id"].long()
                    // has_more goes through bool, so true, 1 or "yes" count, and an absent value
                    // counts as false.
                    hasMore = paging["has_more"].bool() == true
                    pageSize = paging["page_size"].long()?.toInt()
                    totalOrders = paging["total_orders"].long()?.toInt()
                }
                "permissions" -> permissions = when (val value = reader.readJsonValue()) {
                    is Map<*, *> -> HistoryAccess(
                        userId = value["user_id"].long(),
                        // An absent find flag grants search access; only a false value revokes it.
                        find = value["find"].bool() ?: true,
                        // An absent details flag denies reading receipt details.
                        details = value["details"].bool() == true,
                        checkedAtMs = System.currentTimeMillis(),
                    )
                    // Anything but an object leaves the access unknown.
                    else -> null
                }
                "context" -> {
                    // Only an object context is kept, as its raw JSON source; anything else is skipped.
                    if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                        // The context is kept as raw JSON text; a later non-object context resets
                        // it to null below.
                        context = reader.nextSource().use { it.readUtf8() }
                    } else {
                        reader.skipValue()
                        context = null
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // When next_after_id is absent, the cursor falls back to the last parsed document's id,
        // then to afterId. Ids 10 and 12 give 12, and an empty page with after_id 5 gives 5.
        return HistoryPage(
            serverVersion = serverVersion,
            since = since,
            windowFrom = windowFrom,
            windowDays = windowDays,
            afterId = afterId,
            nextAfterId = nextAfterId ?: documents.lastOrNull()?.id ?: afterId,
            hasMore = hasMore,
            pageSize = pageSize,
            totalOrders = totalOrders,
            documents = documents,
            deleted = deleted,
            permissions = permissions,
            context = context,
            ids = idsRequested,
            scope = scope,
        )
    }

    @Throws(IOException::class)
    private fun JsonReader.readArray(each: () -> Unit) {
        // A non-array value is consumed and acts as an empty array, so callers can read on without
        // checking.
        if (peek() != JsonReader.Token.BEGIN_ARRAY) {
            skipValue()
            return
        }
        beginArray()
        while (hasNext()) each()
        endArray()
    }

    @Throws(IOException::class)
    private fun document(reader: JsonReader): HistoryDocument? {
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        // peekJson reads a copy without advancing; nextSource then consumes the same value as
        // exact text, so raw stays verbatim.
        val document = reader.peekJson().readJsonValue() as? Map<*, *>
        val raw = reader.nextSource().use { it.readUtf8() }
        // The value is already consumed here, so returning null leaves the reader positioned after
        // it.
        document ?: return null
        val order = document["row"] as? Map<*, *> ?: return null
        // A top-level id wins over row.id: {"id":"7","row":{"id":9}} gives 7.
        val id = document["id"].long() ?: order["id"].long() ?: return null
        val search = document["search"] as? Map<*, *>
        // search may be an object with customer and cashier members, or a plain string used for
        // both; a missing value becomes "".
        val customer = (search?.get("customer") ?: document["search"] as? String).string().orEmpty()
        val cashier = (search?.get("cashier") ?: document["search"] as? String).string().orEmpty()
        // Lowercased, with empty entries dropped; null when the member is absent or not an array.
        val cashierFields = (search?.get("cashier_fields") as? List<*>)
            ?.mapNotNull { it.string()?.lowercase().takeIf { value -> !value.isNullOrEmpty() } }
        // Missing strings become empty and missing amounts 0.0. Payment identifiers keep their
        // first-seen order with duplicates removed.
        return HistoryDocument(
            id = id,
            code = order["code"].string().orEmpty(),
            title = order["title"].string(),
            createdAt = order["created_at"].string().orEmpty(),
            paymentStatus = order["payment_status"].string().orEmpty(),
            total = order["total"].double() ?: 0.0,
            customerId = order["customer_id"].long(),
            authorId = order["author_id"].long(),
            registerId = order["register_id"].long(),
            customerText = customer.lowercase(),
            cashierText = cashier.lowercase(),
            paymentMethods = ((document["payments"] as? List<*>).orEmpty())
                .mapNotNull { ((it as? Map<*, *>)?.get("identifier")).string()?.takeIf(String::isNotEmpty) }
                .distinct(),
            quickSale = order["quick_sale"] is Map<*, *>,
            quickSaleBill = (order["quick_sale"] as? Map<*, *>)?.get("bill_reference").string(),
            lines = ((document["products"] as? List<*>).orEmpty()).mapNotNull { value ->
                val item = value as? Map<*, *> ?: return@mapNotNull null
                // Product lines without an integral id are left out.
                HistoryLine(
                    id = item["id"].long() ?: return@mapNotNull null,
                    productId = item["product_id"].long(),
                    unitQuantityId = item["unit_quantity_id"].long(),
                    baseUnitSourceId = item["base_unit_source_id"].long(),
                    unitId = item["unit_id"].long(),
                    name = item["name"].string().orEmpty(),
                    unitName = item["unit_name"].string(),
                    quantity = item["quantity"].double() ?: 0.0,
                    totalPrice = item["total_price"].double() ?: 0.0,
                )
            },
            raw = raw,
            // The store id is only read when the document has the member at all.
            storeId = if (document.containsKey("store_id")) document["store_id"].long() else null,
            storeKnown = document.containsKey("store_id"),
            cashierFields = cashierFields,
            // Only an object-valued details member marks the document as carrying its details.
            hasDetails = document["details"] is Map<*, *>,
        )
    }

    // Accepts integral numbers and numeric strings; fractional or non-finite values give null.
    fun Any?.long(): Long? = when (this) {
        is Number -> toDouble().takeIf { it.isFinite() && it == floor(it) }?.toLong()
        is String -> trim().let { value ->
            value.toLongOrNull()
                ?: value.toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it == floor(it) }
                    ?.toLong()
        }
        else -> null
    }

    /**
     * Booleans map to 1.0 or 0.0; NaN and infinite values give null.
     */
    fun Any?.double(): Double? = when (this) {
        is Number -> toDouble().takeIf { it.isFinite() }
        is String -> trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        is Boolean -> if (this) 1.0 else 0.0
        else -> null
    }

    /**
     * Integral numbers below 1e15 in magnitude print with no decimal point, so 42.0 gives "42",
     * 2.5 stays "2.5" and 1e15 gives "1.0E15".
     */
    fun Any?.string(): String? = when (this) {
        is String -> this
        is Number -> toDouble().let { value ->
            if (value.isFinite() && value == floor(value) && abs(value) < 1e15)
                value.toLong().toString()
            else value.toString()
        }
        is Boolean -> toString()
        else -> null
    }

    /**
     * Any nonzero number is true. A string outside the listed set gives false rather than null, so
     * "no" and "maybe" both give false.
     */
    fun Any?.bool(): Boolean? = when (this) {
        is Boolean -> this
        is Number -> toDouble() != 0.0
        is String -> trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> null
    }
}
