/*
 * Token-exchange payload: the token plus optional company and store ids, read from snake_case
 * keys.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class ExchangeTokenData(
    val token: TokenPayload,
    @Json(name = "company_id") val companyId: Long?,
    @Json(name = "store_id") val storeId: Long?,
)
