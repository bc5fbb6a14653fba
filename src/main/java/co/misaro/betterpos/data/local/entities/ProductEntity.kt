/*
 * Defines the Room row for one product in the products table, keyed by company and product id
 * together.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key means a product id is unique only within one company, so the same id can
 * appear under different companies.
 */
@Entity(
    tableName = "products",
    primaryKeys = ["companyId", "id"]
)
/**
 * The ColumnInfo defaults set SQLite column defaults, separate from the Kotlin constructor
 * defaults; both give false, false and true here.
 */
data class ProductEntity(
    val id: Long,
    val companyId: Long,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val categoryId: Long?,
    val taxGroupId: Long?,
    val taxType: String?,
    val taxValue: Double?,
    val productType: String?,
    val type: String? = null,
    @ColumnInfo(defaultValue = "0")
    val isPreloaded: Boolean = false,
    val status: String?,
    val stockManagement: String?,
    val accurateTracking: Boolean,
    val pinned: Boolean,
    val position: Int,
    val gallery: String?,
    val updatedAt: String,
    @ColumnInfo(defaultValue = "0")
    val promptSellingUnit: Boolean = false,
    @ColumnInfo(defaultValue = "1")
    val searchable: Boolean = true
)
