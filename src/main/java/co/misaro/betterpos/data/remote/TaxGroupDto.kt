/*
 * A named tax group whose updated_at and nested TaxDto list default to null.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class TaxGroupDto(
    val id: Long,
    val name: String,
    @Json(name = "updated_at")
    val updatedAt: String? = null,
    val taxes: List<TaxDto>? = null   // 是 List，不是单个 Tax
)
