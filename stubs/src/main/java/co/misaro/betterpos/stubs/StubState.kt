/*
 * Stand-in for the shop's backend, written from the app's callers alone (data/remote/ApiService.kt
 * and its DTOs, sync/HistoryFeed.kt, sync/CatalogDownloader.kt, sync/OfflineOrderBody.kt,
 * sync/OfflineProducts.kt, update/AppUpdateManager.kt). It is not the real server.
 * This file: the backend's state, seeded from seed.json and kept in memory, its update stamps, and
 * the JSON it answers with. Every row carries updated_at; deletions leave a stamped tombstone.
 */
package co.misaro.betterpos.stubs

import com.squareup.moshi.Moshi
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

typealias Row = MutableMap<String, Any?>

private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java)

/** JSON to plain maps, lists, strings, booleans, Longs (whole numbers) and Doubles. */
fun parseJson(text: String): Any? = norm(anyAdapter.fromJson(text))

fun toJson(value: Any?): String = anyAdapter.serializeNulls().toJson(value)

private fun norm(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to norm(it.value) }
    is List<*> -> v.mapTo(ArrayList()) { norm(it) }
    is Double -> if (v.isFinite() && v == floor(v) && abs(v) < 1e15) v.toLong() else v
    else -> v
}

fun Any?.long(): Long? = when (this) {
    is Number -> toLong()
    is String -> trim().toDoubleOrNull()?.toLong()
    else -> null
}

fun Any?.dbl(): Double? = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull()
    else -> null
}

fun Any?.str(): String? = this?.toString()

fun Any?.bool(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> toDouble() != 0.0
    is String -> trim().lowercase() in setOf("1", "true", "yes", "on")
    else -> null
}

@Suppress("UNCHECKED_CAST")
fun Any?.row(): Row? = this as? Row

@Suppress("UNCHECKED_CAST")
fun Any?.rows(): MutableList<Row> = (this as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Row }?.toMutableList()
    ?: mutableListOf()

private fun round2(v: Double) = (v * 100).roundToLong() / 100.0

/** An answer other than success: the HTTP code and the message the app shows or keeps. */
class Refusal(val code: Int, message: String, val retryAfter: Long? = null) : Exception(message)

class StubState(seedJson: String) {
    private val seed = parseJson(seedJson).row() ?: error("The seed is not a JSON object")
    val companyId: Long = seed["company_id"].long() ?: 1L
    val stores: Map<Long, Row> = seed["stores"].rows().associateBy { it["id"].long()!! }
    private val settings: Row = seed["settings"].row() ?: linkedMapOf()
    private val tables = linkedMapOf<String, TreeMap<Long, Row>>()
    private val gone = mutableMapOf<String, MutableMap<Long, String>>()
    val products get() = tables.getValue("products")
    val orders get() = tables.getValue("orders")
    val users get() = tables.getValue("users")

    /** Product ids whose edits are refused, with the reason given. */
    val refusedEdits = mutableMapOf<Long, String>()
    private val createdByUuid = mutableMapOf<String, Long>()
    private val editsApplied = mutableSetOf<String>()
    private var lastUnitQuantityId = 0L
    private var lastLineId = 0L

    var peoplePerPage = 25
    var historyAllStores = false
    var historyRefusal: Refusal? = null
    var clockOffsetSeconds = 0L
    var appVersionCode = 61
    var appVersionName = "1.9.11"
    var apk: ByteArray = "stand-in apk 61".toByteArray()

    // ---- Clock. Stamps are wall times (UTC, to the second) and strictly increase past every
    // version handed out, so "changed since <version>" never misses or repeats a change.
    private val wall = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    private var lastIssued = 0L
    fun nowSeconds() = System.currentTimeMillis() / 1000 + clockOffsetSeconds
    fun wallTime(seconds: Long): String = wall.format(Instant.ofEpochSecond(seconds))
    fun stamp(): String = wallTime(maxOf(nowSeconds(), lastIssued + 1).also { lastIssued = it })
    fun version(): String = wallTime(maxOf(nowSeconds(), lastIssued).also { lastIssued = it })

    private fun checkSince(since: String): String {
        val wallSince = since.trim().replace('T', ' ').take(19)
        if (!Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}$""").matches(wallSince)) {
            throw Refusal(422, "The since value is not a server_version this server gave.")
        }
        return wallSince
    }

    init {
        val seeded = wallTime(nowSeconds() - 86_400)
        for (name in listOf("tax_groups", "taxes", "units", "categories", "products", "customers", "suppliers", "users", "orders")) {
            tables[name] = seed[name].rows().associateByTo(TreeMap()) { row ->
                row["updated_at"] = seeded
                row["id"].long() ?: error("A $name row has no id")
            }
        }
        (seed["app"].row())?.let { app ->
            appVersionCode = app["versionCode"].long()?.toInt() ?: appVersionCode
            appVersionName = app["versionName"].str() ?: appVersionName
            // The update endpoint serves only these few text bytes, not an Android package, so the
            // app can check their size and sha256 but Android could not install them as it would a
            // real APK; setAppUpdate replaces them.
            apk = "stand-in apk $appVersionCode".toByteArray()
        }
        products.values.forEach(::prepareProduct)
        orders.values.forEach { order ->
            val days = order.remove("days_ago").long() ?: 0L
            order["created_at"] = wallTime(nowSeconds() - days * 86_400 - 3_600)
            prepareOrder(order, order, resolveLines(order))
        }
    }

    private fun table(name: String) = tables.getValue(name)

    private fun nextId(name: String) = maxOf(table(name).keys.maxOrNull() ?: 0L, gone[name]?.keys?.maxOrNull() ?: 0L) + 1

    private fun changed(name: String, since: String?) = table(name).values.filter { since == null || it["updated_at"].str()!! > since }

    private fun deletedSince(name: String, since: String?): List<Long> =
        if (since == null) emptyList() else gone[name].orEmpty().filterValues { it > since }.keys.sorted()

    fun delete(name: String, id: Long): Boolean {
        table(name).remove(id) ?: return false
        gone.getOrPut(name) { mutableMapOf() }[id] = stamp()
        return true
    }

    fun touch(row: Row) { row["updated_at"] = stamp() }

    // ---- Catalog -----------------------------------------------------------------------------

    private fun prepareProduct(p: Row) {
        val defaults = mapOf(
            "sku" to null, "barcode" to null, "tax_type" to if (settings["ns_pos_prefered_price"] == "gross_prices") "inclusive" else "exclusive",
            "product_type" to "product", "type" to "materialized", "is_preloaded" to false, "status" to "available",
            "stock_management" to "enabled", "accurate_tracking" to false, "pinned" to 0, "position" to p["id"],
            "prompt_selling_unit" to false, "searchable" to true, "galleries" to mutableListOf<Row>(),
        )
        defaults.forEach { (key, value) -> if (!p.containsKey(key)) p[key] = value }
        if (!p.containsKey("tax_group_id")) p["tax_group_id"] = table("categories")[p["category_id"].long()]?.get("tax_group_id")
        p["unit_quantities"].rows().forEachIndexed { index, q ->
            q["product_id"] = p["id"]
            mapOf("low_quantity" to 0, "visible" to 1, "barcode" to null, "is_default_selling_unit" to (index == 0),
                "is_manual_weight" to false, "mrp" to null, "barcode_aliases" to mutableListOf<String>())
                .forEach { (key, value) -> if (!q.containsKey(key)) q[key] = value }
            lastUnitQuantityId = maxOf(lastUnitQuantityId, q["id"].long()!!)
        }
        p["unit_quantities"] = p["unit_quantities"].rows()
    }

    fun defaultSize(p: Row): Row? = p["unit_quantities"].rows().let { sizes -> sizes.firstOrNull { it["is_default_selling_unit"] == true } ?: sizes.firstOrNull() }

    private fun rateOf(groupId: Long?): Double? = groupId?.let { id ->
        table("tax_groups")[id]?.let { table("taxes").values.filter { it["tax_group_id"].long() == id }.sumOf { it["rate"].dbl() ?: 0.0 } }
    }

    private fun taxGroupJson(g: Row): Row = LinkedHashMap(g).apply {
        put("taxes", table("taxes").values.filter { it["tax_group_id"].long() == g["id"].long() })
    }

    private fun categoryJson(c: Row, base: String): Row = linkedMapOf(
        "id" to c["id"], "name" to c["name"], "parent_id" to c["parent_id"],
        "preview_url" to c["preview"]?.let { "$base/$it" }, "icon" to null, "displays_on_pos" to (c["displays_on_pos"] ?: true),
        "position" to c["position"], "tax_group_id" to c["tax_group_id"], "display_name" to (c["display_name"] ?: c["name"]),
        "updated_at" to c["updated_at"],
    )

    private fun sizeJson(q: Row, rate: Double?, inclusive: Boolean): Row {
        val keyed = q["sale_price"].dbl() ?: 0.0
        val gross = if (rate == null || inclusive) keyed else round2(keyed * (100 + rate) / 100)
        val net = if (rate == null || !inclusive) keyed else round2(keyed * 100 / (100 + rate))
        val id = q["id"].long()!!
        return LinkedHashMap(q).apply {
            put("sale_price_edit", keyed); put("sale_price", gross); put("sale_price_gross", gross)
            put("sale_price_net", net); put("sale_price_tax", round2(gross - net))
            put("unit", table("units")[q["unit_id"].long()])
            put("barcode_aliases", q["barcode_aliases"].let { it as? List<*> }.orEmpty().mapIndexed { i, code ->
                mapOf("id" to id * 100 + i + 1, "barcode" to code, "unit_quantity_id" to id)
            })
        }
    }

    fun productJson(p: Row, base: String): Row {
        val groupId = p["tax_group_id"].long()
        val rate = rateOf(groupId)
        val sizes = p["unit_quantities"].rows().map { sizeJson(it, rate, p["tax_type"] == "inclusive") }
        return LinkedHashMap(p).apply {
            put("galleries", p["galleries"].rows().map { mapOf("url" to "$base/${it["path"]}", "featured" to (it["featured"] ?: false)) })
            put("tax_group", groupId?.let { table("tax_groups")[it] }?.let(::taxGroupJson))
            put("unit_quantities", sizes)
            put("tax_value", (sizes.firstOrNull { it["is_default_selling_unit"] == true } ?: sizes.firstOrNull())?.get("sale_price_tax") ?: 0.0)
        }
    }

    /** GET api/sync/changes: every resource changed after [since]; products paged by id after [afterId]. */
    fun changes(since: String?, afterId: Long, max: Int?, base: String): Row {
        val version = version()
        val s = since?.let(::checkSince)
        val first = afterId <= 0L
        val matching = changed("products", s)
        val page = matching.filter { it["id"].long()!! > afterId }.let { if (max != null && max > 0) it.take(max) else it }
        val next = page.lastOrNull()?.get("id").long() ?: afterId
        fun diff(name: String, render: (Row) -> Any?) = linkedMapOf(
            "updated" to if (first) changed(name, s).map(render) else emptyList(),
            "deleted" to if (first) deletedSince(name, s) else emptyList(),
        )
        return linkedMapOf(
            "products" to linkedMapOf("updated" to page.map { productJson(it, base) }, "deleted" to if (first) deletedSince("products", s) else emptyList()),
            "categories" to diff("categories") { categoryJson(it, base) },
            "taxes" to diff("taxes") { it },
            "tax_groups" to diff("tax_groups", ::taxGroupJson),
            "units" to diff("units") { it },
            "server_version" to version,
            "page" to linkedMapOf(
                "after_id" to afterId, "next_after_id" to next,
                "has_more" to matching.any { it["id"].long()!! > next }, "page_size" to (max ?: page.size),
                "total_products" to matching.size,
            ),
        )
    }

    /** Every image path the catalog names (gallery images and category previews). */
    fun imagePaths(): Set<String> = buildSet {
        table("categories").values.forEach { c -> c["preview"].str()?.let(::add) }
        products.values.forEach { p -> p["galleries"].rows().forEach { g -> g["path"].str()?.let(::add) } }
    }

    fun settings(storeId: Long?): Row = LinkedHashMap(settings).apply {
        put("ns_store_name", stores[storeId]?.get("name") ?: settings["ns_store_name"])
    }

    fun quickProductForm(): Row {
        val groups = table("tax_groups")
        return linkedMapOf(
            "categories" to table("categories").values.map {
                mapOf("id" to it["id"], "name" to it["name"], "tax_group_id" to it["tax_group_id"],
                    "tax_group_name" to groups[it["tax_group_id"].long()]?.get("name"), "display_name" to (it["display_name"] ?: it["name"]))
            },
            "units" to table("units").values.map { mapOf("id" to it["id"], "name" to it["name"], "group_id" to it["group_id"], "base_unit" to it["base_unit"]) },
            "tax_groups" to groups.values.map { mapOf("id" to it["id"], "name" to it["name"]) },
            "default_unit_id" to table("units").values.firstOrNull()?.get("id"),
            "weight_unit_id" to table("units").values.firstOrNull { it["identifier"] == "kg" }?.get("id"),
            "weight_unit_name" to table("units").values.firstOrNull { it["identifier"] == "kg" }?.get("name"),
            "mrp_enabled" to true, "hsn_enabled" to false, "hsn_auto_suggest_enabled" to false,
            "batch_expiry_enabled" to (settings["ns_pos_batch_expiry_enabled"] == true),
            "allow_negative_qty" to (settings["ns_pos_allow_negative_qty"] == true),
        )
    }

    /** The product that has [code] as its barcode, an alt barcode, a size barcode or a size alias. */
    private fun barcodeOwner(code: String): Long? = products.values.firstOrNull { p ->
        p["barcode"] == code || (1..5).any { p["alt_barcode_$it"] == code } ||
            p["unit_quantities"].rows().any { q -> q["barcode"] == code || (q["barcode_aliases"] as? List<*>).orEmpty().contains(code) }
    }?.get("id").long()

    /** GET api/products/search/using-barcode/{barcode}, as the web POS reads it. */
    fun byBarcode(code: String, base: String): Row {
        for (p in products.values) {
            val size = p["unit_quantities"].rows().firstOrNull { q -> q["barcode"] == code || (q["barcode_aliases"] as? List<*>).orEmpty().contains(code) }
            val ownCode = p["barcode"] == code || (1..5).any { p["alt_barcode_$it"] == code }
            if (size == null && !ownCode) continue
            val json = productJson(p, base)
            val sizes = json["unit_quantities"].rows()
            val chosen = size?.let { s -> sizes.first { it["id"] == s["id"] } } ?: when {
                sizes.size == 1 -> sizes.first()
                p["prompt_selling_unit"] == true -> null
                else -> sizes.firstOrNull { it["is_default_selling_unit"] == true }
            }
            if (chosen != null) json["selectedUnitQuantity"] = chosen
            return linkedMapOf("type" to "product", "unit" to chosen?.get("unit"), "unitQuantity" to chosen, "product" to json)
        }
        throw Refusal(404, "There is no products matching the current request.")
    }

    private fun aliasesOf(body: Row): List<String>? = (body["additional_barcodes"] as? List<*>)?.mapNotNull {
        (if (it is Map<*, *>) it["barcode"] else it).str()?.trim()?.ifEmpty { null }
    }

    private fun checkFree(codes: List<String?>, productId: Long?) {
        for (code in codes.filterNotNull()) {
            val owner = barcodeOwner(code)
            if (owner != null && owner != productId) throw Refusal(422, "This barcode is already assigned to another product.")
        }
    }

    /** POST api/quick-product. A client_uuid seen before answers with the product it created. */
    fun createProduct(body: Row): Row {
        val uuid = body["client_uuid"].str()
        uuid?.let { createdByUuid[it] }?.let { products[it] }?.let { return it }
        val name = body["name"].str()?.trim().orEmpty()
        if (name.isEmpty() || name.length > 255) throw Refusal(422, "The name field is required.")
        val category = table("categories")[body["category_id"].long()] ?: throw Refusal(422, "The selected category is invalid.")
        val unit = table("units")[body["unit_id"].long()] ?: throw Refusal(422, "The selected unit is invalid.")
        val price = body["selling_price"].dbl()?.takeIf { it >= 0 } ?: throw Refusal(422, "The selling price must be a number.")
        val barcode = body["barcode"].str()?.trim()?.ifEmpty { null }
        val aliases = aliasesOf(body).orEmpty()
        checkFree(listOf(barcode) + aliases, null)
        val id = nextId("products")
        val product: Row = linkedMapOf(
            "id" to id, "name" to name, "barcode" to barcode, "category_id" to category["id"],
            "purchase_price" to body["purchase_price"].dbl(),
            "unit_quantities" to mutableListOf<Row>(linkedMapOf(
                "id" to ++lastUnitQuantityId, "unit_id" to unit["id"], "sale_price" to price,
                "quantity" to (body["current_stock"].dbl() ?: 0.0), "mrp" to body["mrp"].dbl(),
                "is_manual_weight" to (body["is_weight_product"].bool() ?: false), "barcode_aliases" to aliases.toMutableList(),
            )),
        )
        prepareProduct(product)
        touch(product)
        products[id] = product
        uuid?.let { createdByUuid[it] = id }
        return product
    }

    /** PUT api/quick-product/{id}: applies the fields named in changed_fields (every sent field without it). */
    fun updateProduct(id: Long, body: Row): Row {
        val p = products[id] ?: throw Refusal(404, "The product was not found.")
        refusedEdits[id]?.let { throw Refusal(422, it) }
        val uuid = body["client_uuid"].str()
        if (uuid != null && uuid in editsApplied) return p
        val changed = (body["changed_fields"] as? List<*>)?.map { it.str() }?.toSet() ?: body.keys
        val size = defaultSize(p) ?: throw Refusal(422, "The product has no selling unit.")
        val name = body["name"].str()?.trim()
        if ("name" in changed && (name.isNullOrEmpty() || name.length > 255)) throw Refusal(422, "The name field is required.")
        val category = if ("category_id" in changed) table("categories")[body["category_id"].long()] ?: throw Refusal(422, "The selected category is invalid.") else null
        val unit = if ("unit_id" in changed) table("units")[body["unit_id"].long()] ?: throw Refusal(422, "The selected unit is invalid.") else null
        val barcode = body["barcode"].str()?.trim()?.ifEmpty { null }
        val aliases = if ("additional_barcodes" in changed) aliasesOf(body).orEmpty() else null
        checkFree((if ("barcode" in changed) listOf(barcode) else emptyList()) + aliases.orEmpty(), id)
        if ("selling_price" in changed && (body["selling_price"].dbl() ?: -1.0) < 0) throw Refusal(422, "The selling price must be a number.")

        if ("name" in changed) p["name"] = name
        if ("barcode" in changed) p["barcode"] = barcode
        category?.let { p["category_id"] = it["id"]; p["tax_group_id"] = it["tax_group_id"] }
        unit?.let { size["unit_id"] = it["id"] }
        aliases?.let { size["barcode_aliases"] = it.toMutableList() }
        if ("selling_price" in changed) size["sale_price"] = body["selling_price"].dbl()
        if ("mrp" in changed) size["mrp"] = body["mrp"].dbl()
        if ("purchase_price" in changed) p["purchase_price"] = body["purchase_price"].dbl()
        if ("is_weight_product" in changed) size["is_manual_weight"] = body["is_weight_product"].bool() ?: false
        if ("current_stock" in changed) {
            val before = size["quantity"].dbl() ?: 0.0
            size["quantity"] = body["stock_change"].dbl()?.let { before + it } ?: body["current_stock"].dbl() ?: before
        }
        touch(p)
        uuid?.let { editsApplied += it }
        return p
    }

    // ---- People ------------------------------------------------------------------------------

    /** A page of customers, providers or users; [filter] is `{"<column>":"<updated_at>"}` or null. */
    fun people(name: String, filter: String?, page: Int): Row {
        val since = filter?.let { text ->
            val value = runCatching { parseJson(text).row() }.getOrNull() ?: throw Refusal(422, "The filter is not a JSON object.")
            value.values.firstOrNull()?.str()?.let(::checkSince)
        }
        val all = changed(name, since).map { row -> LinkedHashMap(row).apply { keys.removeAll(setOf("password", "store_id", "history_find", "history_details")) } }
        val per = peoplePerPage.coerceAtLeast(1)
        return linkedMapOf(
            "current_page" to page, "data" to all.drop((page - 1).coerceAtLeast(0) * per).take(per),
            "last_page" to maxOf(1, (all.size + per - 1) / per), "per_page" to per, "total" to all.size,
        )
    }

    // ---- Orders ------------------------------------------------------------------------------

    private fun resolveLines(body: Row): List<Pair<Row, Row>> {
        val lines = body["products"].rows()
        if (lines.isEmpty()) throw Refusal(422, "The order has no products.")
        return lines.map { line ->
            val p = products[line["product_id"].long()] ?: throw Refusal(422, "The product ${line["product_id"]} is not on the server.")
            val size = line["unit_quantity_id"].long()?.let { qid -> p["unit_quantities"].rows().firstOrNull { it["id"].long() == qid } }
                ?: throw Refusal(422, "The unit ${line["unit_quantity_id"]} of ${p["name"]} is not on the server.")
            p to size
        }
    }

    private fun prepareOrder(order: Row, body: Row, resolved: List<Pair<Row, Row>>) {
        val lines = body["products"].rows().mapIndexed { i, line ->
            val (p, size) = resolved[i]
            val quantity = line["quantity"].dbl() ?: 1.0
            val price = line["unit_price"].dbl() ?: size["sale_price"].dbl() ?: 0.0
            val unit = table("units")[size["unit_id"].long()]
            linkedMapOf(
                "id" to ++lastLineId, "product_id" to p["id"], "unit_quantity_id" to size["id"], "unit_id" to size["unit_id"],
                "name" to (line["name"] ?: p["name"]), "unit_name" to unit?.get("name"), "quantity" to quantity, "unit_price" to price,
                "discount" to (line["discount"].dbl() ?: 0.0),
                "total_price" to (line["total_price"].dbl() ?: round2(quantity * price - (line["discount"].dbl() ?: 0.0))),
            )
        }
        val payments = body["payments"].rows().map { linkedMapOf("identifier" to it["identifier"], "value" to (it["value"].dbl() ?: 0.0)) }
        val subtotal = round2(lines.sumOf { it["total_price"] as Double })
        val total = body["total"].dbl() ?: round2(subtotal - (body["discount"].dbl() ?: 0.0) + (body["shipping"].dbl() ?: 0.0))
        val paid = payments.sumOf { it["value"] as Double }
        order["products"] = lines
        order["payments"] = payments
        order["subtotal"] = subtotal
        order["total"] = total
        order["payment_status"] = body["payment_status"].str() ?: when {
            paid >= total - 0.005 -> "paid"
            paid > 0 -> "partially_paid"
            else -> "unpaid"
        }
        order["code"] = order["created_at"].str()!!.substring(2, 10).replace("-", "") + "-%03d".format(order["id"].long())
    }

    /** POST api/orders, with a CreateOrderRequest or the web POS's own order body. The uuid makes a retry answer the same order. */
    fun createOrder(body: Row, userId: Long, storeId: Long?): Row {
        body["uuid"].str()?.let { uuid -> orders.values.firstOrNull { it["uuid"] == uuid }?.let { return it } }
        val resolved = resolveLines(body)
        val id = nextId("orders")
        val createdAt = body["created_at"].str()?.takeIf { Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}$""").matches(it) }
        val order: Row = linkedMapOf(
            "id" to id, "uuid" to body["uuid"], "store_id" to storeId, "customer_id" to body["customer_id"].long(),
            "author_id" to userId, "register_id" to body["register_id"].long(), "title" to body["title"],
            "created_at" to (createdAt ?: wallTime(nowSeconds())),
        )
        body["quick_sale"].row()?.let { order["quick_sale"] = it }
        prepareOrder(order, body, resolved)
        body["products"].rows().forEachIndexed { i, line ->
            val (p, size) = resolved[i]
            size["quantity"] = (size["quantity"].dbl() ?: 0.0) - (line["quantity"].dbl() ?: 1.0)
            touch(p)
        }
        touch(order)
        orders[id] = order
        return order
    }

    private fun historyDocument(o: Row, details: Boolean): Row {
        val customer = o["customer_id"].long()?.let { table("customers")[it] }
        val author = users[o["author_id"].long()]
        val row = linkedMapOf(
            "id" to o["id"], "code" to o["code"], "title" to o["title"], "created_at" to o["created_at"], "updated_at" to o["updated_at"],
            "payment_status" to o["payment_status"], "subtotal" to o["subtotal"], "total" to o["total"],
            "customer_id" to o["customer_id"], "author_id" to o["author_id"], "register_id" to o["register_id"],
        )
        o["quick_sale"]?.let { row["quick_sale"] = it }
        val customerName = customer?.let { "${it["first_name"] ?: ""} ${it["last_name"] ?: ""}".trim() }.orEmpty()
        val doc: Row = linkedMapOf(
            "id" to o["id"], "store_id" to o["store_id"], "row" to row,
            "search" to mapOf("customer" to customerName, "cashier" to author?.get("username"),
                "cashier_fields" to listOfNotNull(author?.get("username"), author?.get("email"))),
        )
        if (details) {
            doc["details"] = linkedMapOf("customer" to customer?.let { mapOf("id" to it["id"], "name" to customerName, "phone" to it["phone"]) },
                "cashier" to author?.get("username"), "store" to stores[o["store_id"].long()]?.get("name"))
            doc["products"] = o["products"]
            doc["payments"] = o["payments"]
        }
        return doc
    }

    /** GET api/sync/orders: the store's orders of the last 30 days changed after [since], by id after [afterId]. */
    fun history(user: Row, storeId: Long?, since: String?, afterId: Long, max: Int?, proofs: Boolean, view: String?): Row {
        historyRefusal?.let { throw it }
        val version = version()
        val s = since?.let(::checkSince)
        val from = wallTime(nowSeconds() - 30 * 86_400L)
        val store = if (historyAllStores) null else storeId
        val window = orders.values.filter { it["created_at"].str()!! >= from && (store == null || it["store_id"].long() == store) }
        val out: Row = linkedMapOf(
            "server_version" to version, "since" to since, "window" to mapOf("from" to from, "days" to 30),
            "scope" to mapOf("company_id" to companyId, "store_id" to store),
        )
        if (view == "ids") return out.apply { put("ids", window.map { it["id"] }) }
        val matching = window.filter { s == null || it["updated_at"].str()!! > s }
        val page = matching.filter { it["id"].long()!! > afterId }.take(max?.takeIf { it > 0 } ?: 200)
        val next = page.lastOrNull()?.get("id").long() ?: afterId
        val details = user["history_details"] != false
        out["orders"] = linkedMapOf(
            "updated" to page.map { historyDocument(it, details) },
            "deleted" to if (afterId <= 0L) deletedSince("orders", s) else emptyList(),
        )
        out["page"] = linkedMapOf("after_id" to afterId, "next_after_id" to next, "has_more" to matching.any { it["id"].long()!! > next },
            "page_size" to (max ?: page.size), "total_orders" to matching.size)
        if (proofs) {
            out["permissions"] = linkedMapOf("user_id" to user["id"], "find" to (user["history_find"] != false), "details" to details)
            out["context"] = linkedMapOf("store_id" to storeId, "store_name" to stores[storeId]?.get("name"),
                "currency_symbol" to settings["ns_currency_symbol"], "currency_precision" to settings["ns_currency_precision"],
                // The find form's choices and the zone of the wall times, kept by the app and answered offline (OfflineHistory).
                "timezone" to "UTC", "options" to linkedMapOf("timezone" to "UTC",
                    "statuses" to listOf("hold", "unpaid", "partially_paid", "paid", "void"), "modes" to listOf("all", "order", "product", "customer"),
                    "presets" to listOf("all", "today", "yesterday", "last_7_days", "this_week", "this_month", "last_month", "custom")))
        }
        return out
    }

    // ---- Self-update -------------------------------------------------------------------------

    fun apkPath() = "posapk/betterpos-$appVersionCode.apk"

    fun versionJson(): Row = linkedMapOf(
        "versionCode" to appVersionCode, "versionName" to appVersionName, "url" to apkPath(),
        "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, "size" to apk.size,
    )
}
