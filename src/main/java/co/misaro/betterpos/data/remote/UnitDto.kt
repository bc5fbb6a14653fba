/*
 * Moshi model of a unit; snake_case keys map to fields, and id, name and updated_at are
 * non-nullable.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class UnitDto(
    val id: Long,
    val name: String,
    val identifier: String?,
    @LenientBoolean @Json(name = "base_unit") val baseUnit: Boolean?,
    @Json(name = "group_id") val groupId: Long?,
    @Json(name = "updated_at") val updatedAt: String,
)
