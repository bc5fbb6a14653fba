/*
 * Moshi model of a user; only id is non-nullable.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class UserDto(
    val id: Long,
    val username: String?,
    val email: String?,
    @Json(name = "updated_at") val updatedAt: String?,
)
