package co.misaro.betterpos.data.remote

/**
 * One payment on an order: the payment type's identifier and the amount paid.
 */
data class OrderPaymentRequest(
    val identifier: String,
    val value: Double,
)
