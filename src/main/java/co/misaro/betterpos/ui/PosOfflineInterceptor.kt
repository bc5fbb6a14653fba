package co.misaro.betterpos.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.sync.PosApiActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Answers the web POS's API and image requests from local data when it can. */
class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val hasNetwork: () -> Boolean = { false },
) {

    /** A locally answered response: HTTP status plus its JSON body. */
    private class Answer(val status: Int, val body: Any)

    private companion object {
        @Deprecated("Not used")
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
                        mapOf("" to orderPath.find(path)?.groupValues?.get(1)),
                    )
                request.method.equals("GET", true) && orderProductsPath.matches(path) ->
                    interceptHistory(
                        "history-order-products",
                        mapOf("" to orderProductsPath.find(path)?.groupValues?.get(1)),
                    )
                request.method.equals("GET", true) && orderPaymentsPath.matches(path) ->
                    interceptHistory(
                        "history-order-payments",
                        mapOf("" to orderPaymentsPath.find(path)?.groupValues?.get(1)),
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

}
