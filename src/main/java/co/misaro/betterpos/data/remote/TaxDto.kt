/*
 * One tax with a required rate and updated_at; tax_group_id may be null.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class TaxDto(
    val id: Long,
    val name: String,
    val rate: Double,

    @Json(name = "tax_group_id")
    val taxGroupId: Long?,

    @Json(name = "updated_at")
    val updatedAt: String
)
