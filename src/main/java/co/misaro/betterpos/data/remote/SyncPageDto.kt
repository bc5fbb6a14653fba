/*
 * Paging fields of a sync reply; only has_more uses @LenientBoolean and may be null, and
 * total_products defaults to null.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class SyncPageDto(
    @Json(name = "after_id")
    val afterId: Long,
    @Json(name = "next_after_id")
    val nextAfterId: Long,
    @LenientBoolean
    @Json(name = "has_more")
    val hasMore: Boolean?,
    @Json(name = "page_size")
    val pageSize: Int,
    @Json(name = "total_products")
    val totalProducts: Int? = null
)
