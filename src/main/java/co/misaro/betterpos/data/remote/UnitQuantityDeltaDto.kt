/*
 * Moshi model of one product-unit row with prices, stock quantities, barcodes and an optional
 * nested UnitDto. All four sale prices and both quantities are non-nullable Doubles.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * unit_id, visibility, flags and unit may be null, and mrp and barcodeAliases default to null, so
 * Kotlin callers can omit those two.
 */
data class UnitQuantityDeltaDto(
    val id: Long,
    @Json(name = "product_id") val productId: Long,
    @Json(name = "unit_id") val unitId: Long?,
    @Json(name = "sale_price") val salePrice: Double,
    @Json(name = "sale_price_gross") val salePriceGross: Double,
    @Json(name = "sale_price_net") val salePriceNet: Double,
    @Json(name = "sale_price_tax") val salePriceTax: Double,
    val quantity: Double,
    @Json(name = "low_quantity") val lowQuantity: Double,
    @LenientInt val visible: Int?,
    val unit: UnitDto?,
    val barcode: String?,
    @Json(name = "is_default_selling_unit") val isDefaultSellingUnit: Boolean?,
    @Json(name = "is_manual_weight") val isManualWeight: Boolean?,
    val mrp: Double? = null,
    @BarcodeList @Json(name = "barcode_aliases") val barcodeAliases: List<String>? = null,
)
