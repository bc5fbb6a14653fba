/*
 * Parses a queued offline sale from the page's JSON into typed order fields, payments and lines.
 * Non-null fields without a default, such as uuid, total and products, must be present for parsing
 * to succeed, while the nullable ids may be absent.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * The sale the web page hands AndroidOfflineCheckout.queueSale. The same JSON also carries
 * order_body and created_at, which OfflineOrderBody reads on its own.
 */
data class OfflineSalePayload(
    @Json(name = "customer_id") val customerId: Long?,
    val type: OrderTypeRequest,
    @Json(name = "discount_type") val discountType: String,
    @Json(name = "discount_percentage") val discountPercentage: Double,
    val subtotal: Double,
    val shipping: Double,
    @Json(name = "register_id") val registerId: Long?,
    val uuid: String,
    val payments: List<OrderPaymentRequest>,
    val total: Double,
    @Json(name = "payment_status") val paymentStatus: String,
    val products: List<Product>,
) {
    /**
     * A sale line. Unlike OrderProductRequest, its unit id may be null, and it carries the line's
     * totalPrice, which must be present.
     */
    data class Product(
        @Json(name = "product_id") val productId: Long,
        val quantity: Double,
        @Json(name = "unit_price") val unitPrice: Double,
        @Json(name = "unit_quantity_id") val unitQuantityId: Long?,
        @Json(name = "discount_type") val discountType: String? = null,
        val discount: Double? = null,
        @Json(name = "discount_percentage") val discountPercentage: Double? = null,
        @Json(name = "total_price") val totalPrice: Double,
    )
}
