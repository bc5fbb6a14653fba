package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * Only id, name and updatedAt are required; the other fields may be null or absent.
 */
data class CategoryDeltaDto(
    val id: Long,
    val name: String,
    @Json(name = "parent_id") val parentId: Long? = null,
    @Json(name = "preview_url") val previewUrl: String? = null,
    val icon: String? = null,
    @LenientBoolean @Json(name = "displays_on_pos") val displaysOnPos: Boolean? = null,
    val position: Int? = null,
    @Json(name = "tax_group_id") val taxGroupId: Long? = null,
    @Json(name = "display_name") val displayName: String? = null,
    @Json(name = "updated_at") val updatedAt: String,
)
