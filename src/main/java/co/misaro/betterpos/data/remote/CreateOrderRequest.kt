/*
 * Request body for creating an order, serialized by Moshi: fields marked @Json are written under
 * the snake_case keys they name, and the rest under their Kotlin names.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class CreateOrderRequest(
    @Json(name = "customer_id") val customerId: Long?,
    val type: OrderTypeRequest,
    @Json(name = "discount_type") val discountType: String,
    @Json(name = "discount_percentage") val discountPercentage: Double,
    val subtotal: Double,
    val shipping: Double,
    @Json(name = "register_id") val registerId: Long?,
    val uuid: String,
    val products: List<OrderProductRequest>,
    val payments: List<OrderPaymentRequest>,
)
