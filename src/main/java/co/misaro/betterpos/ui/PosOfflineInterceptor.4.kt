package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.ServerConfigStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
) {
    // Builds the product edit payload from the local catalog; null when no synced catalog is available.
    fun productForEdit(productId: Long, withForm: Boolean): JSONObject? = runBlocking {
        // While a tenant switch is pending, local rows are not served, and the caller gets null.
        if (serverConfigStore.isTenantSwitchPending()) return@runBlocking null
        if (db.syncHistoryDao().find("catalog") == null) return@runBlocking null
        val companyId = currentCompanyId() ?: return@runBlocking null
        val product = db.productDao().findById(productId, companyId) ?: return@runBlocking null
        // Sorting by id keeps the unit quantity order stable between calls.
        val unitQuantities = db.productUnitQuantityDao().findByProductId(productId, companyId)
            .sortedBy { it.id }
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
}
