/*
 * Token-exchange response envelope: a status, an optional message and a required ExchangeTokenData
 * payload.
 */
package co.misaro.betterpos.data.remote

data class ExchangeTokenResponse(
    val status: String,
    val message: String?,
    val data: ExchangeTokenData,
)
