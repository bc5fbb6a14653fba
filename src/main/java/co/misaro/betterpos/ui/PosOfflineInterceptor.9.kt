package co.misaro.betterpos.ui

import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(private val db: AppDatabase) {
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

    /**
     * Pairs an HTTP status with a body whose toString() is the JSON text.
     */
    private class Answer(val status: Int, val body: Any)

    // Builds the answer for the current company; null when no company is set.
    private fun localResponse(build: suspend (companyId: Long) -> Answer): WebResourceResponse? {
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

    private companion object
}
