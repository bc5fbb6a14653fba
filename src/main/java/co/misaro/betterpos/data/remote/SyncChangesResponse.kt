/*
 * One sync-changes reply: a ResourceDiff per resource type, a required server_version string, and
 * an optional page block that is null when absent.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class SyncChangesResponse(
    val products: ResourceDiff<ProductDeltaDto>,
    val categories: ResourceDiff<CategoryDeltaDto>,
    val taxes: ResourceDiff<TaxDto>,
    @Json(name = "tax_groups")
    val taxGroups: ResourceDiff<TaxGroupDto>,
    val units: ResourceDiff<UnitDto>,
    @Json(name = "server_version")
    val serverVersion: String,
    val page: SyncPageDto? = null
)
