package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import org.json.JSONArray
import org.json.JSONObject

class SyncManager(
    private val db: AppDatabase,
) {

    private class OfflineProductDraft(
        val json: JSONObject,
        val product: ProductEntity,
        val size: ProductUnitQuantityEntity,
    )

    /**
     * Builds a local product and its default selling unit from a product form payload.
     * Returns the draft, or an error message when the payload does not pass validation.
     */
    private suspend fun draftOfflineProduct(
        companyId: Long,
        payload: JSONObject,
        productId: Long,
        unitQuantityId: Long,
        uuid: String,
        ownBarcode: String?,
    ): Pair<OfflineProductDraft?, String?> {
        // Trimmed text value, or null when missing, JSON null or blank.
        val text: (String) -> String? = { key ->
            if (payload.isNull(key)) {
                null
            } else {
                payload.optString(key).trim().takeIf { it.isNotEmpty() }
            }
        }
        val name = text("name")
        /**
         * A barcode equal to ownBarcode never counts as taken, so a draft can keep the barcode it
         * already has.
         */
        val barcode = text("barcode")
        /**
         * A missing or non-numeric price becomes NaN rather than 0, so checkPayload sees it
         * unchanged.
         */
        val sellingPrice = payload.optDouble("selling_price", Double.NaN)
        /**
         * Only a missing or JSON-null stock defaults to 0. A value that is not a number becomes
         * NaN and goes to checkPayload as is.
         */
        val stock = if (payload.isNull("current_stock")) 0.0 else payload.optDouble("current_stock", Double.NaN)
        /**
         * A missing id is looked up as 0.
         */
        val category = db.categoryDao().findById(payload.optLong("category_id"), companyId)
        val unit = db.unitDao().findById(payload.optLong("unit_id"), companyId)

        // A barcode is taken when any product, unit, alias or waiting offline product already uses it.
        val barcodeTaken = barcode != null && barcode != ownBarcode && (
            db.productDao().findByBarcode(barcode, companyId) != null ||
                db.productUnitQuantityDao().findByBarcode(barcode, companyId) != null ||
                db.productUnitQuantityBarcodeAliasDao().findUnitQuantityByAliasBarcode(barcode, companyId) != null ||
                db.pendingProductDao().findWaitingByBarcode(companyId, barcode) != null
            )

        /**
         * Only the exact value "true" turns allowNegative on. A missing setting leaves it off.
         */
        val allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
        val error = OfflineProducts.checkPayload(
            name,
            sellingPrice,
            stock,
            category != null,
            unit != null,
            barcodeTaken,
            allowNegative,
        )
        if (error != null) return null to error
        /**
         * These assertions, and unit!! below, throw if checkPayload returns no error while name,
         * category or unit is missing.
         */
        name!!
        category!!

        val taxGroup = category.taxGroupId?.let { db.taxGroupDao().findById(it, companyId) }
        val taxes = taxGroup?.let { db.taxDao().findByGroupId(it.id, companyId) } ?: emptyList()
        val grossPrices = db.storeSettingDao().get("ns_pos_prefered_price")?.value == "gross_prices"
        /**
         * The tax rate is null when the category has no tax group. This keeps "no group" apart
         * from a group whose rates sum to 0.
         */
        val prices = OfflineProducts.salePrices(
            sellingPrice,
            if (taxGroup != null) taxes.sumOf { it.rate } else null,
            grossPrices,
        )
        val now = isoNow()
        /**
         * A blank or unparsable mrp is stored as null, never as NaN.
         */
        val mrp = if (!payload.isNull("mrp") && payload.optString("mrp").isNotBlank()) {
            payload.optDouble("mrp", Double.NaN).takeUnless { it.isNaN() }
        } else {
            null
        }
        val isWeightProduct = payload.optBoolean("is_weight_product", false)

        val unitJson = JSONObject()
            .put("id", unit!!.id)
            .put("name", unit.name)
            .put("identifier", unit.identifier ?: JSONObject.NULL)
            .put("base_unit", unit.baseUnit)
            .put("group_id", unit.groupId ?: JSONObject.NULL)
        /**
         * sale_price_edit keeps the price as entered, while the other sale_price fields hold the
         * computed values. The barcode stays on the product, not on this unit.
         */
        val sizeJson = JSONObject()
            .put("id", unitQuantityId)
            .put("product_id", productId)
            .put("unit_id", unit.id)
            .put("unit", unitJson)
            .put("sale_price_edit", sellingPrice)
            .put("sale_price", prices.salePrice)
            .put("sale_price_gross", prices.gross)
            .put("sale_price_net", prices.net)
            .put("sale_price_tax", prices.tax)
            .put("wholesale_price", 0)
            .put("quantity", stock)
            .put("low_quantity", 0)
            .put("visible", true)
            .put("is_default_selling_unit", true)
            .put("is_manual_weight", isWeightProduct)
            .put("barcode", JSONObject.NULL)
            .put("mrp", mrp ?: JSONObject.NULL)
        val taxGroupJson = taxGroup?.let { group ->
            JSONObject()
                .put("id", group.id)
                .put("name", group.name)
                .put(
                    "taxes",
                    JSONArray().apply {
                        taxes.forEach { tax ->
                            put(
                                JSONObject()
                                    .put("id", tax.id)
                                    .put("name", tax.name)
                                    .put("rate", tax.rate)
                                    .put("tax_group_id", tax.taxGroupId),
                            )
                        }
                    },
                )
        }
        /**
         * This must match the tax type given to ProductEntity below, so the JSON and the stored
         * row agree.
         */
        val taxType = if (grossPrices) "inclusive" else "exclusive"
        val productJson = JSONObject()
            .put("id", productId)
            .put("name", name)
            .put("barcode", barcode ?: JSONObject.NULL)
            .put("sku", JSONObject.NULL)
            .put("category_id", category.id)
            .put(
                "category",
                JSONObject()
                    .put("id", category.id)
                    .put("name", category.name)
                    .put("tax_group_id", category.taxGroupId ?: JSONObject.NULL),
            )
            .put("tax_group_id", category.taxGroupId ?: JSONObject.NULL)
            .put("tax_group", taxGroupJson ?: JSONObject.NULL)
            .put("tax_type", taxType)
            .put("product_type", "product")
            .put("type", "materialized")
            .put("status", "available")
            .put("stock_management", "enabled")
            .put("accurate_tracking", false)
            .put("prompt_selling_unit", false)
            .put("galleries", JSONArray())
            .put("unit_quantities", JSONArray().put(sizeJson))
            .put("offline_uuid", uuid)!!

        /**
         * Arguments are positional, so their order must follow the ProductEntity constructor.
         */
        val product = ProductEntity(
            productId,
            companyId,
            name,
            null,
            barcode,
            category.id,
            category.taxGroupId,
            if (grossPrices) "inclusive" else "exclusive",
            0.0,
            "product",
            "materialized",
            false,
            "available",
            "enabled",
            false,
            false,
            0,
            "[]",
            now,
            false,
        )
        val size = ProductUnitQuantityEntity(
            unitQuantityId,
            companyId,
            productId,
            unit.id,
            unit.name,
            prices.salePrice,
            prices.gross,
            prices.net,
            prices.tax,
            stock,
            0.0,
            true,
            null,
            true,
            isWeightProduct,
            mrp,
        )
        /**
         * Exactly one side of the returned pair is non-null.
         */
        return OfflineProductDraft(productJson, product, size) to null
    }

}
