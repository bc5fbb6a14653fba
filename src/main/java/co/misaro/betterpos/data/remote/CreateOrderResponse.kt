/*
 * Order-creation response envelope: a status, an optional message and a required CreateOrderData
 * payload.
 */
package co.misaro.betterpos.data.remote

data class CreateOrderResponse(
    val status: String,
    val message: String?,
    val data: CreateOrderData,
)
