/*
 * Holds one product record from a remote delta payload, decoded with Moshi: each @Json annotation
 * maps a snake_case key onto its Kotlin property, and galleries, the tax group and unit quantities
 * arrive as nested DTOs. The five alternate barcode slots are flattened into one list by
 * altBarcodes().
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * Only id, name and updatedAt are non-nullable; the alt barcode fields and searchable default to
 * null. altBarcodes keeps slot order and first occurrences, so slots "A1", " ", "A1", null, "B2"
 * give ["A1", "B2"].
 */
data class ProductDeltaDto(
    val id: Long,
    val name: String,
    val sku: String?,
    val barcode: String?,
    @Json(name = "category_id") val categoryId: Long?,
    @Json(name = "tax_group_id") val taxGroupId: Long?,
    @Json(name = "tax_type") val taxType: String?,
    @Json(name = "tax_value") val taxValue: Double?,
    @Json(name = "product_type") val productType: String?,
    val type: String?,
    @LenientBoolean @Json(name = "is_preloaded") val isPreloaded: Boolean?,
    val status: String?,
    @Json(name = "stock_management") val stockManagement: String?,
    @Json(name = "accurate_tracking") val accurateTracking: Boolean?,
    @LenientInt val pinned: Int?,
    val position: Int?,
    @Json(name = "updated_at") val updatedAt: String,
    val galleries: List<GalleryDto>?,
    @Json(name = "tax_group") val taxGroup: TaxGroupDto?,
    @Json(name = "unit_quantities") val unitQuantities: List<UnitQuantityDeltaDto>?,
    @Json(name = "prompt_selling_unit") val promptSellingUnit: Boolean?,
    @Json(name = "alt_barcode_1") val altBarcode1: String? = null,
    @Json(name = "alt_barcode_2") val altBarcode2: String? = null,
    @Json(name = "alt_barcode_3") val altBarcode3: String? = null,
    @Json(name = "alt_barcode_4") val altBarcode4: String? = null,
    @Json(name = "alt_barcode_5") val altBarcode5: String? = null,
    @LenientBoolean val searchable: Boolean? = null,
) {
    /** Non-blank alt barcodes, without duplicates. */
    fun altBarcodes(): List<String> =
        listOfNotNull(altBarcode1, altBarcode2, altBarcode3, altBarcode4, altBarcode5)
            .filter { it.isNotBlank() }
            .distinct()
}
