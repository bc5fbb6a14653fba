package co.misaro.betterpos.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.dao.ProductUnitQuantityDao
import co.misaro.betterpos.data.local.entities.CategoryEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.sync.PosApiActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the web POS's API and image requests from local data when it can.
 *
 * Serves POS lookups from the local database so the web UI keeps working offline; every method
 * returns null when the request should go to the server.
 */
class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val hasNetwork: () -> Boolean = { false },
) {

    /** A locally answered response: HTTP status plus its JSON body. */
    private class Answer(val status: Int, val body: Any)

    private companion object {
        const val MRP_TOLERANCE = 0.5
    }

    /**
     * Disabled-product guard. Only a non-null status other than "available"
     * trips it; a product with a null status is sellable from the local cache.
     */
    private fun isDisabled(product: ProductEntity): Boolean =
        product.status != null && product.status != "available"

    /** 403 payload returned for a disabled product. */
    private fun disabledAnswer(): Answer = Answer(403, JSONObject()
        .put("status", "error")
        .put("message", "This product is currently disabled and cannot be sold. Please contact your store administrator.")
        .put("data", JSONObject().put("reason", "product_disabled")))

    // --- route patterns ----------------------------------------------------
    // Paths answered from the local database. Anything not matched falls through
    // to the network.

    /** GET /api/categories/pos/{id?}: the category tree behind the POS product listing. */
    private val categoriesPosPath = Regex("""^/api/categories/pos/?(\d+)?/?$""")
    private val barcodePath = Regex("""^/api/products/search/using-barcode/(.+)$""")
    private val quickEditPath = Regex("""^/api/quick-product/(-?\d+)/edit$""")
    private val unitQuantitiesPath = Regex("""^/api/products/(-?\d+)/units/quantities/?$""")
    private val taxGroupPath = Regex("""^/api/taxes/groups/(\d+)/?$""")

    // --- history ---------------------------------------------------------

    private val orderPath = Regex("""^/api/orders/(\d+)/?$""")
    private val orderProductsPath = Regex("""^/api/orders/(\d+)/products/?$""")
    private val orderPaymentsPath = Regex("""^/api/orders/(\d+)/payments/?$""")

    private val history = OfflineHistory(db, serverConfigStore)

    // --- entry point -------------------------------------------------------

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        if (path.startsWith("/api/")) PosApiActivity.record()
        // While a tenant switch is pending, let every request go to the network.
        if (runBlocking { serverConfigStore.isTenantSwitchPending() }) return null
        return try {
            when {
                request.method.equals("GET", true) && categoriesPosPath.matches(path) -> {
                    interceptCategoriesPos(request, path)
                }
                request.method.equals("GET", true) && barcodePath.matches(path) -> interceptBarcodeSearch(path)
                request.method.equals("GET", true) && quickEditPath.matches(path) -> interceptQuickEdit(request, path)
                request.method.equals("GET", true) && path == "/api/quick-product/form-data" -> interceptQuickProductForm()
                request.method.equals("GET", true) && unitQuantitiesPath.matches(path) -> interceptUnitQuantities(path)
                request.method.equals("GET", true) && taxGroupPath.matches(path) -> interceptTaxGroup(path)
                request.method.equals("GET", true) && path.trimEnd('/') == "/api/pos/orders/find" ->
                    interceptHistory("history-find", queryOf(request))
                request.method.equals("GET", true) && path.trimEnd('/') == "/api/pos/orders/find/options" ->
                    interceptHistory("history-options", emptyMap())
                request.method.equals("GET", true) && orderPath.matches(path) ->
                    interceptHistory(
                        "history-order",
                        mapOf("id" to orderPath.find(path)?.groupValues?.get(1)),
                    )
                request.method.equals("GET", true) && orderProductsPath.matches(path) ->
                    interceptHistory(
                        "history-order-products",
                        mapOf("id" to orderProductsPath.find(path)?.groupValues?.get(1)),
                    )
                request.method.equals("GET", true) && orderPaymentsPath.matches(path) ->
                    interceptHistory(
                        "history-order-payments",
                        mapOf("id" to orderPaymentsPath.find(path)?.groupValues?.get(1)),
                    )
                // Other GETs outside build/ and the API may be cached images.
                // Must stay after the /api/ routes.
                request.method.equals("GET", true) && !path.startsWith("/build/")
                    && !path.startsWith("/api/") -> interceptCachedImage(path)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    // --- answer-locally gate ----------------------------------------------

    /**
     * Answers locally only once a catalog sync has been recorded: always when
     * offline, and online only when no catalog refresh is pending and batch
     * expiry is switched off.
     */
    private fun answersLocally(): Boolean = runBlocking {
        val syncHistory = db.syncHistoryDao()
        if (syncHistory.find("catalog") == null) return@runBlocking false
        if (!hasNetwork()) return@runBlocking true
        if (syncHistory.find("catalog_refresh_pending") != null) return@runBlocking false
        db.storeSettingDao().get("ns_pos_batch_expiry_enabled")?.value == "false"
    }

    private suspend fun currentCompanyId(): Long? = serverConfigStore.getCompanyId()

    // --- categories ------------------------------------------------------

    private fun interceptCategoriesPos(request: WebResourceRequest, path: String): WebResourceResponse? {
        if (!answersLocally()) return null
        val categoryId = categoriesPosPath.find(path)?.groupValues?.get(1)?.toLongOrNull()
        val page = request.url.getQueryParameter("page")?.toIntOrNull() ?: 1
        return localResponse { companyId -> categoriesAnswer(companyId, categoryId, page) }
    }

    private suspend fun categoriesAnswer(companyId: Long, categoryId: Long?, page: Int): Answer? {
        return if (categoryId == null) {
            rootCategoriesJson(companyId)?.let { Answer(200, it) }
        } else {
            categoryDrilldownJson(companyId, categoryId, page)?.let { Answer(200, it) }
        }
    }

    /**
     * Root categories with an empty product page, plus the pinned products.
     */
    private suspend fun rootCategoriesJson(companyId: Long): JSONObject {
        val roots = db.categoryDao().findRootCategories(companyId)
        return JSONObject().apply {
            put("products", JSONArray())
            put("productsMeta", JSONObject().apply {
                put("page", 1); put("perPage", 0); put("total", 0); put("hasMore", false)
            })
            put("previousCategory", false)
            put("currentCategory", false)
            put("categories", JSONArray().apply {
                roots.forEach { c -> put(categoryJson(companyId, c)) }
            })
            put("pinnedProducts", pinnedProductsJson(companyId))
        }
    }


    private suspend fun categoryJson(companyId: Long, category: CategoryEntity): JSONObject {
        // This count covers every product in the category, independent of the 120-per-page limit
        // used in the drilldown.
        val products = db.productDao().countByCategoryId(category.id, companyId)
        return JSONObject().apply {
            put("id", category.id)
            put("name", category.name)
            // A root category reports parent_id 0 instead of null.
            put("parent_id", category.parentId ?: 0L)
            put("preview_url", category.previewUrl)
            put("icon", category.icon)
            put("displays_on_pos", category.displaysOnPos)
            put("position", category.position)
            put("tax_group_id", category.taxGroupId)
            // Falls back to the plain name when no display name is stored.
            put("display_name", category.displayName ?: category.name)
            put("products_count", products)
        }
    }

    /**
     * Returns null when the category does not exist for this company; every lookup below is scoped
     * by company id as well.
     */
    private suspend fun categoryDrilldownJson(companyId: Long, categoryId: Long, page: Int): JSONObject? {
        val category = db.categoryDao().findById(categoryId, companyId) ?: return null
        val perPage = 120
        // The total is counted separately so productsMeta reflects every product in the category,
        // not just the current page.
        val total = db.productDao().countByCategoryId(categoryId, companyId)
        // Pages are 1-based: page 3 skips (3 - 1) * 120 = 240 rows and returns rows 241 to 360.
        val products = db.productDao().findByCategoryId(categoryId, companyId, perPage, (page - 1) * perPage)
        val childCategories = db.categoryDao().findByParentId(categoryId, companyId)
        val previous = category.parentId?.let { db.categoryDao().findById(it, companyId) }

        return JSONObject().apply {
            put(
                "products",
                JSONArray().apply {
                    for (product in products) put(runBlocking { productJson(companyId, product) })
                },
            )
            put(
                "productsMeta",
                JSONObject().apply {
                    put("page", page)
                    put("perPage", perPage)
                    put("total", total)
                    // With 250 products, page 2 reaches 240 < 250 so hasMore is true, and page 3
                    // reaches 360 so it is false.
                    put("hasMore", page * perPage < total)
                },
            )
            put(
                "categories",
                JSONArray().apply {
                    for (child in childCategories) put(categoryJson(companyId, child))
                },
            )
            // A missing parent, or a parent id with no matching row, yields JSON false rather than
            // null, so the key stays in the object.
            put("previousCategory", previous?.let { categoryJson(companyId, it) } ?: false)
            put("currentCategory", categoryJson(companyId, category))
            // Pinned products are added to every page of the drilldown, whatever the page number.
            put("pinnedProducts", pinnedProductsJson(companyId))
        }
    }

    private suspend fun pinnedProductsJson(companyId: Long): JSONArray {
        return JSONArray().apply {
            for (product in db.productDao().findPinned(companyId)) put(productJson(companyId, product))
        }
    }

    private fun interceptCachedImage(path: String): WebResourceResponse? {
        // Null means no offline answer: either no cached row for the path or its file has gone
        // from disk.
        val entity = runBlocking { db.cachedImageDao().findByPath(path) } ?: return null
        val file = File(entity.localFile)
        if (!file.exists()) return null

        // Encoding is null because the body is a binary file; the year-long immutable header
        // assumes a cached path never changes content.
        return WebResourceResponse(
            mimeTypeFor(file.extension),
            null,
            200,
            "OK",
            mapOf("Cache-Control" to "max-age=31536000, immutable"),
            file.inputStream(),
        )
    }

    /**
     * Matching ignores case, and an empty or unknown extension maps to application/octet-stream.
     */
    private fun mimeTypeFor(extension: String): String {
        return when (extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "bmp" -> "image/bmp"
            else -> "application/octet-stream"
        }
    }

    // --- barcode ---------------------------------------------------------

    private fun interceptBarcodeSearch(path: String): WebResourceResponse? {
        if (!answersLocally()) return null
        val match = barcodePath.find(path) ?: return null
        /**
         * The path is already decoded (Uri.getPath), so the barcode is taken as it stands: a "+"
         * stays a "+", and an encoded "/" in a barcode still matches.
         */
        val barcode = match.groupValues[1]
        // Only trust a local "not found" when the device is offline.
        val online = hasNetwork()
        /**
         * This blocks the calling thread until the database answers. A missing company id yields
         * null, so the request passes through unanswered.
         */
        val answer = runBlocking {
            val companyId = currentCompanyId() ?: return@runBlocking null
            barcodeAnswer(companyId, barcode, askServerWhenUnpriced = online)
        } ?: return null
        /**
         * Offline, a local 404 is returned as is; online it is dropped so the server can still
         * find a product that is not stored locally.
         */
        if (answer.status == 404 && online) return null
        return jsonResponse(answer.body, answer.status)
    }

    /**
     * Answer a barcode lookup from the local database:
     *  - a unit barcode (or a unit barcode alias) wins and yields that unit;
     *  - else a product barcode or an available alt barcode on the product;
     *  - a disabled product yields [disabledAnswer], and no match at all yields a 404.
     *
     * When [askServerWhenUnpriced] is set and all the units that would be used are unpriced,
     * null is returned so the call reaches the server.
     */
    private suspend fun barcodeAnswer(
        companyId: Long,
        barcode: String,
        askServerWhenUnpriced: Boolean
    ): Answer? {
        val unitRow = db.productUnitQuantityDao().findByBarcode(barcode, companyId)
            ?: db.productUnitQuantityBarcodeAliasDao().findUnitQuantityByAliasBarcode(barcode, companyId)
        if (unitRow != null) {
            // A unit whose product row is absent returns null, and the request passes through
            // rather than answering disabled or 404.
            val product = db.productDao().findById(unitRow.productId, companyId) ?: return null
            if (isDisabled(product)) return disabledAnswer()
            if (unpricedFallsThroughToServer(listOf(unitRow), askServerWhenUnpriced)) return null
            return Answer(200, JSONObject().apply {
                put("type", "product")
                put("unit", unitJson(unitRow))
                put("unitQuantity", unitQuantityJson(unitRow))
                put("product", productJson(companyId, product))
            })
        }

        // A disabled barcode match still falls back to an available alt barcode; only when
        // none is found is it answered as disabled.
        val productMatch = db.productDao().findByBarcode(barcode, companyId)
        val product = productMatch?.takeIf { !isDisabled(it) }
            ?: db.productAltBarcodeDao().availableProductIds(barcode, companyId, 1).firstOrNull()
                ?.let { db.productDao().findById(it, companyId) }
            ?: return if (productMatch != null) disabledAnswer() else {
                // An alt barcode that exists but is unavailable counts as disabled; a 404 is given
                // only when no barcode of any kind matches.
                if (db.productAltBarcodeDao().productIds(barcode, companyId, 1).isEmpty()) {
                    Answer(404, JSONObject()
                        .put("status", "error")
                        .put("message", "There is no products matching the current request."))
                } else disabledAnswer()
            }

        val units = db.productUnitQuantityDao().findByProductId(product.id, companyId)

        // A unit is chosen only when it is the only one or, unless the product prompts for
        // a selling unit, when it is the default selling unit.
        val chosen = when {
            units.size == 1 -> units.first()
            product.promptSellingUnit -> null
            else -> units.firstOrNull { it.isDefaultSellingUnit }
        }

        // With no chosen unit, every unit must be unpriced to fall through. A product with no
        // units never falls through.
        if (unpricedFallsThroughToServer(chosen?.let { listOf(it) } ?: units, askServerWhenUnpriced)) return null

        return Answer(200, JSONObject().apply {
            put("type", "product")
            // JSONObject.NULL keeps the keys present with a null value.
            put("unit", chosen?.let { unitJson(it) } ?: JSONObject.NULL)
            put("unitQuantity", chosen?.let { unitQuantityJson(it) } ?: JSONObject.NULL)
            put("product", productJson(companyId, product))
        })
    }

    /** True when [askServerWhenUnpriced] is set and [units] are all unpriced. */
    private fun unpricedFallsThroughToServer(
        units: List<ProductUnitQuantityEntity>,
        askServerWhenUnpriced: Boolean
    ): Boolean = askServerWhenUnpriced && units.isNotEmpty() &&
        units.all { it.salePrice <= 0.0 && it.salePriceGross <= 0.0 && it.salePriceNet <= 0.0 }

    private fun interceptQuickProductForm(): WebResourceResponse? {
        // The quick product form is served locally only while offline.
        if (hasNetwork()) return null
        val body = quickProductForm() ?: return null
        return jsonResponse(body)
    }

    private fun interceptQuickEdit(request: WebResourceRequest, path: String): WebResourceResponse? {
        val match = quickEditPath.find(path) ?: return null
        // A digit string too long for a Long gives null and passes through.
        val productId = match.groupValues[1].toLongOrNull() ?: return null
        // Online, only non-positive ids are answered here.
        if (hasNetwork() && productId > 0L) return null
        // Only the exact value "1" turns the form on.
        val withForm = request.url.getQueryParameter("with_form") == "1"
        val body = productForEdit(productId, withForm)
            ?: return if (hasNetwork()) null // unknown id online → let the server answer
                else jsonResponse(JSONObject()
                    .put("status", "error")
                    .put("message", "This product could not be found. It may have been deleted."), 404)
        return jsonResponse(body)
    }

    // Builds the product edit payload from the local catalog; null when no synced catalog is available.
    fun productForEdit(productId: Long, withForm: Boolean): JSONObject? = runBlocking {
        // While a tenant switch is pending, local rows are not served, and the caller gets null.
        if (serverConfigStore.isTenantSwitchPending()) return@runBlocking null
        if (db.syncHistoryDao().find("catalog") == null) return@runBlocking null
        val companyId = currentCompanyId() ?: return@runBlocking null
        val product = db.productDao().findById(productId, companyId) ?: return@runBlocking null
        // Sorting by id keeps the unit quantity order stable between calls.
        val unitQuantities = db.productUnitQuantityDao().findByProductId(productId, companyId)
            .sortedWith(ProductUnitQuantityIdComparator())
        // All aliases are loaded in one query and grouped per unit quantity below. Each alias
        // carries a null id and its owner's unit quantity id.
        val aliases = db.productUnitQuantityBarcodeAliasDao()
            .findByUnitQuantityIds(unitQuantities.map { it.id }, companyId)
        val data = productJson(companyId, product)
        data.put(
            "unit_quantities",
            JSONArray(
                unitQuantities.map { uq ->
                    unitQuantityJson(uq).put(
                        "barcode_aliases",
                        JSONArray(
                            aliases.filter { it.unitQuantityId == uq.id }.map { alias ->
                                JSONObject()
                                    .put("id", JSONObject.NULL)
                                    .put("barcode", alias.barcode)
                                    .put("unit_quantity_id", uq.id)
                            },
                        ),
                    )
                },
            ),
        )
        // The "category" key is left out when the product has no category or the category is not
        // stored locally.
        product.categoryId?.let { categoryId ->
            db.categoryDao().findById(categoryId, companyId)?.let { category ->
                data.put(
                    "category",
                    JSONObject()
                        .put("id", category.id)
                        .put("name", category.name)
                        .put("tax_group_id", category.taxGroupId ?: JSONObject.NULL),
                )
            }
        }
        val payload = JSONObject()
            .put("product", data)
            .put("batch", JSONObject.NULL)
            .put("offline", true)

        // "form" is added only when requested and available.
        if (withForm) {
            quickProductFormNow()?.let { payload.put("form", it) }
        }
        return@runBlocking payload
    }

    /**
     * runBlocking blocks the calling thread until the form is built.
     */
    fun quickProductForm(): JSONObject? = runBlocking { quickProductFormNow() }

    private suspend fun quickProductFormNow(): JSONObject? {
        // Nothing is served while a tenant switch is pending.
        if (serverConfigStore.isTenantSwitchPending()) return null
        // A stored form that fails to parse as JSON is ignored, and the form is rebuilt from the
        // catalog instead. A valid one is returned as is.
        db.storeSettingDao().get("quick_product_form")?.value?.let { raw ->
            runCatching { return JSONObject(raw) }
        }
        // Cache miss: build from the local catalog caches, but only once a
        // catalog sync has been recorded.
        if (db.syncHistoryDao().find("catalog") == null) return null
        val cid = currentCompanyId() ?: return null
        val taxGroups = db.taxGroupDao().findAll(cid)
        // A category whose tax group id has no match here gets a null tax_group_name.
        val taxNames = taxGroups.associate { it.id to it.name }
        // Only the exact stored value "true" turns this on. A missing row or any other value means
        // false.
        val batchExpiry = db.storeSettingDao().get("ns_pos_batch_expiry_enabled")?.value == "true"
        val allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
        return JSONObject()
            .put(
                "categories",
                JSONArray().also { a ->
                    db.categoryDao().findAll(cid).forEach { c ->
                        a.put(
                            JSONObject()
                                .put("id", c.id)
                                .put("name", c.name)
                                .put("tax_group_id", c.taxGroupId ?: JSONObject.NULL)
                                .put("tax_group_name", c.taxGroupId?.let { taxNames[it] } ?: JSONObject.NULL)
                                .put("display_name", c.displayName ?: c.name),
                        )
                    }
                },
            )
            .put(
                "units",
                JSONArray().also { a ->
                    db.unitDao().findAll(cid).forEach { u ->
                        a.put(
                            JSONObject()
                                .put("id", u.id)
                                .put("name", u.name)
                                .put("group_id", u.groupId ?: JSONObject.NULL)
                                .put("base_unit", u.baseUnit),
                        )
                    }
                },
            )
            .put(
                "tax_groups",
                JSONArray().also { a ->
                    taxGroups.forEach { t ->
                        a.put(JSONObject().put("id", t.id).put("name", t.name))
                    }
                },
            )
            .put("default_unit_id", JSONObject.NULL)
            .put("weight_unit_id", JSONObject.NULL)
            .put("weight_unit_name", JSONObject.NULL)
            // Fixed offline flags; only the batch-expiry and negative-quantity
            // settings come from the local store.
            .put("mrp_enabled", false)
            .put("hsn_enabled", false)
            .put("hsn_auto_suggest_enabled", false)
            .put("batch_expiry_enabled", batchExpiry)
            .put("allow_negative_qty", allowNegative)
    }

    @Throws(InterruptedException::class)
    fun searchProducts(term: String, limit: Int): String? {
        // This runs outside the try, so an InterruptedException here reaches the caller as
        // declared.
        if (runBlocking { serverConfigStore.isTenantSwitchPending() }) return null
        return try {
            if (!answersLocally()) return null
            val q = term.trim()
            // A blank term gets an empty array rather than null, so it still counts as an answer.
            if (q.isEmpty()) return "[]"
            // The limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
            runBlocking { posSearchJson(q, limit.coerceIn(1, 50)) }?.toString()
        } catch (e: Exception) {
            // Any failure returns null, the same result as not answering locally.
            null
        }
    }

    /**
     * The POS search box: visible unit quantities matching [term], collected tier by tier (exact
     * size barcode, alias barcode, product or alt barcode, SKU, name, then the partial barcode,
     * SKU and name matches) until [limit] are found. Disabled products are dropped; the hits are
     * sorted by tier, then name, then unit quantity id, and cut to [limit]. Each hit has the shape
     * of the barcode answer plus the label of its match. Null when no company is set.
     */
    private suspend fun posSearchJson(term: String, limit: Int): JSONArray? {
        val companyId = currentCompanyId() ?: return null
        val lowered = term.lowercase(Locale.ROOT)
        val like = "%$lowered%"
        val sizes = db.productUnitQuantityDao()
        val tiers: List<Pair<String, suspend () -> List<Long>>> = listOf(
            "barcode" to { sizes.visibleIdsByBarcode(term, companyId, limit) },
            "barcode" to { db.productUnitQuantityBarcodeAliasDao().unitQuantityIdsByBarcode(term, companyId, limit) },
            "barcode" to { sizes.sizesOf(companyId, productIdsByBarcode(term, companyId, limit), limit) },
            "sku" to { sizes.sizesOf(companyId, db.productDao().idsBySku(lowered, companyId, limit), limit) },
            "name" to { sizes.sizesOf(companyId, db.productDao().idsByName(lowered, companyId, limit), limit) },
            "barcode" to { sizes.visibleIdsByBarcodeLike(like, companyId, limit) },
            "sku" to { sizes.sizesOf(companyId, db.productDao().idsBySkuLike(like, companyId, limit), limit) },
            "name" to { sizes.sizesOf(companyId, db.productDao().idsByNameLike(like, companyId, limit), limit) },
        )
        val found = LinkedHashMap<Long, Pair<Int, String>>()
        for ((rank, tier) in tiers.withIndex()) {
            if (found.enoughFound(limit)) break
            claimIds(found, tier.second(), tier.first, rank)
        }
        if (found.isEmpty()) return JSONArray()
        val rows = sizes.findByIds(found.keys.toList(), companyId).filter { it.visible }
        val products = db.productDao().findByIds(rows.map { it.productId }.distinct(), companyId)
            .filterNot { isDisabled(it) }
            .associateBy { it.id }
        val hits = rows.mapNotNull { size ->
            val product = products[size.productId] ?: return@mapNotNull null
            val (tier, match) = found.getValue(size.id)
            PosSearchHit(tier, match, product, size)
        }.sortedWith(
            PosSearchSizeIdComparator(PosSearchNameThenComparator(PosSearchTierComparator(), String.CASE_INSENSITIVE_ORDER)),
        ).take(limit)
        return JSONArray().apply {
            for (hit in hits) {
                put(JSONObject().apply {
                    put("type", "product")
                    put("match", hit.match)
                    put("unit", unitJson(hit.size))
                    put("unitQuantity", unitQuantityJson(hit.size))
                    put("product", ProductJsonTask(this@PosOfflineInterceptor, companyId, hit.product)())
                })
            }
        }
    }

    // Records each non-zero id that is not yet in the map, with its rank and label.
    private fun claimIds(map: LinkedHashMap<Long, Pair<Int, String>>, ids: List<Long>, label: String, rank: Int) {
        for (id in ids) {
            // Id 0 is skipped. The first claim of an id wins, so later calls never change its rank
            // or label. Insertion order is kept.
            if (id != 0L && id !in map) map[id] = rank to label
        }
    }

    /**
     * True once the map holds at least perPage ids.
     */
    private fun LinkedHashMap<Long, Pair<Int, String>>.enoughFound(perPage: Int): Boolean = size >= perPage

    // Visible ids for the given products, fetched up to four times the page size.
    private suspend fun ProductUnitQuantityDao.sizesOf(
        companyId: Long,
        productIds: List<Long>,
        perPage: Int,
    ): List<Long> = if (productIds.isEmpty()) {
        emptyList()
    } else {
        // With perPage 25, up to 100 ids are fetched. An empty product list returns no ids without
        // a query.
        visibleIdsOfProducts(productIds, companyId, perPage * 4)
    }

    // Merges main and alternative barcode matches.
    private suspend fun productIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long> {
        val main = db.productDao().availableIdsByBarcode(barcode, companyId, limit)
        val alt = db.productAltBarcodeDao().availableProductIds(barcode, companyId, limit)
        // A product matching both a main and an alternative barcode appears once. The merged ids
        // are sorted ascending and cut to limit, so limit 10 with 10 main and 10 alternative hits
        // still yields 10.
        return (main + alt).distinct().sorted().take(limit)
    }

    private fun interceptUnitQuantities(path: String): WebResourceResponse? {
        val match = unitQuantitiesPath.find(path) ?: return null
        // A non-numeric product id is left to the network.
        val productId = match.groupValues[1].toLongOrNull() ?: return null
        if (productId > 0L && !answersLocally()) return null
        return localResponse { companyId -> unitQuantitiesAnswer(companyId, productId) }
    }

    private fun interceptTaxGroup(path: String): WebResourceResponse? {
        if (!answersLocally()) return null
        val match = taxGroupPath.find(path) ?: return null
        // A non-numeric group id is left to the network.
        val id = match.groupValues[1].toLongOrNull() ?: return null
        return localResponse { companyId -> taxGroupAnswer(companyId, id) }
    }

    private suspend fun unitQuantitiesAnswer(companyId: Long, productId: Long): Answer? {
        // Unknown product: not answerable locally.
        db.productDao().findById(productId, companyId) ?: return null
        val rows = db.productUnitQuantityDao()
            .findByProductId(productId, companyId)
            .filter { it.visible }
            .sortedWith(UnitQuantitiesAnswerIdComparator())
        return Answer(200, JSONArray().apply { rows.forEach { put(unitQuantityJson(it)) } })
    }

    private suspend fun taxGroupAnswer(companyId: Long, taxGroupId: Long): Answer? {
        return when (val result = taxGroupJson(companyId, taxGroupId)) {
            is JSONObject -> {
                // Each tax also carries its own id under `tax_id`.
                val taxes = result.getJSONArray("taxes")
                for (i in 0 until taxes.length()) {
                    val tax = taxes.getJSONObject(i)
                    // Any existing `tax_id` is overwritten. `get` throws if a tax has no `id`.
                    tax.put("tax_id", tax.get("id"))
                }
                Answer(200, result)
            }
            else -> null
        }
    }

    /**
     * products/search?search=&limit=&mrp= → cards list.
     * When `mrp` is supplied, keep only products with at least one version
     * (`unit_quantities[]` entry) whose `mrp` is within ±0.5 of it.
     * `category` = {id,name,parent_id,tax_group_id,display_name} or null.
     */
    private suspend fun productsSearchAnswer(companyId: Long, search: String, limit: Int, mrp: Double?): Answer {
        val needle = search.trim()
        if (needle.isEmpty()) return Answer(200, JSONArray())
        val likeStr = "%" + needle.lowercase(Locale.ROOT) + "%"
        /**
         * A limit of 0 or less becomes 1, and anything above 20 becomes 20.
         */
        val lim = limit.coerceIn(1, 20)
        // With an MRP filter the DB limit would truncate before filtering; over-fetch then trim.
        val fetchLimit = if (mrp != null) 500 else lim

        // Name match + every barcode column (version / alias / alt), any MRP.
        val nameIds = db.productDao().availableIdsMatching(likeStr, companyId, fetchLimit)
        val verIds = db.productUnitQuantityDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        val aliasIds = db.productUnitQuantityBarcodeAliasDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        val altIds = db.productAltBarcodeDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        /**
         * One product can match on name and several barcodes, so duplicates are removed. Each
         * source is capped separately, so the union can exceed the limit.
         */
        val candidateIds = (nameIds + verIds + aliasIds + altIds).distinct()
        if (candidateIds.isEmpty()) return Answer(200, JSONArray())

        val allVersions = db.productUnitQuantityDao().findByProductIds(candidateIds, companyId)
        val versionsByProduct = allVersions.groupBy { it.productId }

        // Keep AVAILABLE products only.
        val products = db.productDao().findByIds(candidateIds, companyId)
            .filter { it.status == "available" }
        /**
         * Inclusive ±0.5 window: an mrp of 100 accepts versions priced 99.5 to 100.5. Versions
         * with a null mrp never match.
         */
        val inScope = if (mrp != null) {
            products.filter { p ->
                (versionsByProduct[p.id] ?: emptyList()).any { uq ->
                    uq.mrp?.let { abs(it - mrp) <= MRP_TOLERANCE } ?: false
                }
            }
        } else products

        /**
         * Sort by name ignoring case, with id as the tiebreak so equal names keep a fixed order,
         * then trim to the limit only after status and MRP filtering.
         */
        val ordered = inScope.sortedWith(ProductIdThenComparator(ProductNameComparator(String.CASE_INSENSITIVE_ORDER)))
        val limited = ordered.take(lim)

        val out = JSONArray()
        for (p in limited) {
            val cat = p.categoryId?.let { db.categoryDao().findById(it, companyId) }
            val o = productJson(companyId, p)
            val uqArr = JSONArray()
            (versionsByProduct[p.id] ?: emptyList()).sortedWith(ProductsSearchUnitQuantityIdComparator()).forEach { uqArr.put(unitQuantityJson(it)) }
            o.put("unit_quantities", uqArr)
            o.put(
                "category",
                if (cat != null) JSONObject()
                    .put("id", cat.id)
                    .put("name", cat.name)
                    .put("parent_id", cat.parentId ?: JSONObject.NULL)
                    .put("tax_group_id", cat.taxGroupId ?: JSONObject.NULL)
                    .put("display_name", cat.displayName ?: cat.name)
                else JSONObject.NULL,
            )
            out.put(o)
        }
        return Answer(200, out)
    }

    /**
     * Answers a lookup of the given kind from local data. Returns a JSON string with
     * "status" and "body", or null when the caller should go to the server instead.
     */
    fun lookup(kind: String, argsJson: String?, evenOnline: Boolean): String? {
        // No offline answers while a tenant switch is pending.
        if (runBlocking { serverConfigStore.isTenantSwitchPending() }) return null
        /**
         * Any exception, including malformed args JSON or a database failure, turns into null, so
         * the caller falls back to the server.
         */
        return try {
            // History kinds first; unless evenOnline they are only answered without a network.
            if (kind.startsWith("history-")) {
                // History kinds are checked before the catalog-sync test, so they are answered
                // even before the catalog has synced.
                if (!evenOnline && hasNetwork()) return null
                val obj = if (argsJson.isNullOrBlank()) JSONObject() else JSONObject(argsJson)
                val args = buildMap {
                    // A JSON null stays a Kotlin null rather than the text "null"; other values
                    // become strings, so 5 becomes "5".
                    for (k in obj.keys()) put(k, if (obj.isNull(k)) null else obj.optString(k))
                }
                // Without a current company there is nothing to scope the data to, so the caller
                // goes to the server.
                val a = runBlocking {
                    val companyId = currentCompanyId() ?: return@runBlocking null
                    history.answer(kind, args, companyId)
                } ?: return null
                return JSONObject().put("status", a.status).put("body", a.body).toString()
            }
            // Nothing is answered locally until the catalog has synced.
            if (runBlocking { db.syncHistoryDao().find("catalog") } == null) return null
            // Unless evenOnline, answer only when local answers are allowed.
            if (!evenOnline && !answersLocally()) return null
            val obj = if (argsJson.isNullOrBlank()) JSONObject() else JSONObject(argsJson)
            // With a network and no evenOnline, the server decides barcode misses.
            val serverDecides = !evenOnline && hasNetwork()
            val a = runBlocking {
                val companyId = currentCompanyId() ?: return@runBlocking null
                when (kind) {
                    "categories" -> categoriesAnswer(
                        companyId,
                        obj.optLong("category_id").takeIf { it > 0 },
                        obj.optInt("page", 1).coerceAtLeast(1),
                    )
                    "products-search" -> productsSearchAnswer(
                        companyId,
                        obj.optString("search"),
                        obj.optInt("limit", 5),
                        obj.optDouble("mrp").takeIf { !it.isNaN() && it > 0 },
                    )
                    "tax-group" -> taxGroupAnswer(companyId, obj.optLong("id"))
                    "unit-quantities" -> unitQuantitiesAnswer(companyId, obj.optLong("product_id"))
                    "pos-search" -> {
                        // A blank or whitespace-only search gives no local answer.
                        val search = obj.optString("search").trim().ifEmpty { null }
                        val arr = if (search == null) {
                            null
                        } else {
                            // The limit is clamped, so 0 becomes 1 and 100 becomes 50.
                            posSearchJson(search, obj.optInt("limit", 12).coerceIn(1, 50))
                        }
                        arr?.let { Answer(200, it) }
                    }
                    "barcode" -> {
                        val code = obj.optString("code").ifEmpty { null }
                        if (code == null) null
                        else barcodeAnswer(companyId, code, askServerWhenUnpriced = serverDecides)
                            // A local 404 is left to the server when it can be asked.
                            ?.takeUnless { it.status == 404 && serverDecides }
                    }
                    else -> null
                }
            } ?: return null
            // For example {"status":200,"body":[...]}.
            JSONObject().put("status", a.status).put("body", a.body).toString()
        } catch (e: Exception) {
            null
        }
    }

    /** Handled sales-history kind → Response, or null to fall through (online). */
    private fun interceptHistory(
        kind: String,
        args: Map<String, String?>,
    ): WebResourceResponse? {
        // Unlike lookup, there is no evenOnline override here; any network means the server
        // answers.
        if (hasNetwork()) return null
        val a = runBlocking {
            val companyId = currentCompanyId() ?: return@runBlocking null
            history.answer(kind, args, companyId)
        } ?: return null
        return jsonResponse(a.body, a.status)
    }

    /**
     * For a repeated query name, getQueryParameter returns only the first value.
     */
    private fun queryOf(request: WebResourceRequest): Map<String, String?> =
        request.url.queryParameterNames.associateWith { request.url.getQueryParameter(it) }

    // Only visible unit quantities are embedded in the product.
    suspend fun productJson(companyId: Long, product: ProductEntity): JSONObject =
        JSONObject().apply {
            val unitQuantities = db.productUnitQuantityDao()
                .findByProductId(product.id, companyId)
                .filter { it.visible }

            put("id", product.id)
            put("name", product.name)
            put("sku", product.sku)
            put("barcode", product.barcode)
            put("category_id", product.categoryId)
            put("tax_group_id", product.taxGroupId)
            put("tax_type", product.taxType)
            // A missing tax value is sent as 0 rather than omitted.
            put("tax_value", product.taxValue ?: 0)
            put("product_type", product.productType)
            put("type", product.type)
            put("is_preloaded", product.isPreloaded)
            put("status", product.status)
            put("stock_management", product.stockManagement)
            put("accurate_tracking", product.accurateTracking)
            put("pinned", product.pinned)
            put("prompt_selling_unit", product.promptSellingUnit)
            put(
                "galleries",
                product.gallery?.let {
                    // A malformed gallery string becomes an empty array, so one bad row cannot
                    // fail the whole product.
                    try {
                        JSONArray(it)
                    } catch (_: Exception) {
                        JSONArray()
                    }
                } ?: JSONArray()
            )
            put("tax_group", taxGroupJson(companyId, product.taxGroupId))
            put("unit_quantities", JSONArray().apply {
                unitQuantities.forEach { put(unitQuantityJson(it)) }
            })
        }

    // JSONObject.NULL when the group is unset or not found locally.
    private suspend fun taxGroupJson(companyId: Long, taxGroupId: Long?): Any {
        if (taxGroupId == null) return JSONObject.NULL
        // Every lookup is scoped by companyId, so another company's group is treated as not found.
        val group = db.taxGroupDao().findById(taxGroupId, companyId) ?: return JSONObject.NULL
        val taxes = db.taxDao().findByGroupId(taxGroupId, companyId)
        return JSONObject().apply {
            put("id", group.id)
            put("name", group.name)
            put("taxes", JSONArray().apply {
                taxes.forEach { tax ->
                    put(JSONObject().apply {
                        put("id", tax.id)
                        put("name", tax.name)
                        put("rate", tax.rate)
                        put("tax_group_id", tax.taxGroupId)
                    })
                }
            })
        }
    }

    private fun unitQuantityJson(uq: ProductUnitQuantityEntity): JSONObject =
        JSONObject().apply {
            put("id", uq.id)
            put("product_id", uq.productId)
            put("unit_id", uq.unitId)
            put("sale_price", uq.salePrice)
            put("sale_price_gross", uq.salePriceGross)
            put("sale_price_net", uq.salePriceNet)
            put("sale_price_tax", uq.salePriceTax)
            put("quantity", uq.quantity)
            put("low_quantity", uq.lowQuantity)
            put("visible", uq.visible)
            put("barcode", uq.barcode)
            put("is_default_selling_unit", uq.isDefaultSellingUnit)
            put("is_manual_weight", uq.isManualWeight)
            put("mrp", uq.mrp)
            // The nested unit repeats unit_id alongside the unit name.
            put("unit", JSONObject().apply {
                put("id", uq.unitId)
                put("name", uq.unitName)
            })
        }

    private fun unitJson(uq: ProductUnitQuantityEntity): JSONObject =
        JSONObject().apply {
            put("id", uq.unitId)
            put("name", uq.unitName)
        }

    // Builds the answer for the current company; null when no company is set.
    private fun localResponse(build: suspend (companyId: Long) -> Answer?): WebResourceResponse? {
        /**
         * Blocks the calling thread until the database work finishes, because the caller needs a
         * finished WebResourceResponse rather than a suspended result.
         */
        return runBlocking {
            // With no current company, nothing is built and null is returned.
            val companyId = currentCompanyId() ?: return@runBlocking null
            build(companyId)
        }?.let { jsonResponse(it.body, it.status) }
    }

    private fun jsonResponse(body: Any, status: Int = 200): WebResourceResponse {
        // The body is encoded as UTF-8 to match the encoding declared in the response.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // Each status gets a non-empty reason phrase; any status not listed, including 200, is
        // sent as "OK".
        val reason = when (status) {
            403 -> "Forbidden"
            404 -> "Not Found"
            422 -> "Unprocessable Content"
            else -> "OK"
        }

        return WebResourceResponse(
            "application/json",
            "UTF-8",
            status,
            reason,
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(bytes),
        )
    }
}
