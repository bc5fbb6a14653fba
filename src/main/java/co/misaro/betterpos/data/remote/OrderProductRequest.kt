/*
 * A line of an order request: product, quantity, unit price and a required unit id, with discount
 * fields that default to null.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class OrderProductRequest(
    @Json(name = "product_id") val productId: Long,
    val quantity: Double,
    @Json(name = "unit_price") val unitPrice: Double,
    @Json(name = "unit_quantity_id") val unitQuantityId: Long,
    @Json(name = "discount_type") val discountType: String? = null,
    val discount: Double? = null,
    @Json(name = "discount_percentage") val discountPercentage: Double? = null,
)
