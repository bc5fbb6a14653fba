/*
 * Maps a supplier JSON object and renames its snake_case keys; only id is required.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class SupplierDto(
    val id: Long,

    @Json(name = "first_name")
    val firstName: String?,

    val phone: String?,
    val email: String?,

    @Json(name = "updated_at")
    val updatedAt: String?
)
