package co.misaro.betterpos.data.remote

/**
 * The created order; only its server id is read.
 */
data class CreateOrderData(
    val order: CreatedOrder,
) {
    data class CreatedOrder(val id: Long)
}
