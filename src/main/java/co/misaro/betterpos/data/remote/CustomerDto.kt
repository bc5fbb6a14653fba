/*
 * Customer record decoded by Moshi from snake_case JSON keys.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * Every field except id is nullable, so absent values decode as null.
 */
data class CustomerDto(
    val id: Long,
    @Json(name = "first_name") val firstName: String?,
    @Json(name = "last_name") val lastName: String?,
    val email: String?,
    val phone: String?,
    @Json(name = "account_amount") val accountAmount: Double?,
    @Json(name = "updated_at") val updatedAt: String?,
)
