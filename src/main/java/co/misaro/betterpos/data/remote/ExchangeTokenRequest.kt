/*
 * Token-exchange request body whose one field is written under device_name.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class ExchangeTokenRequest(
    @Json(name = "device_name") val deviceName: String,
)
