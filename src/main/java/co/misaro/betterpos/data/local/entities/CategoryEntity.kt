/*
 * Room row for the categories table, where each category belongs to a company and may point to a
 * parent category by id.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on company_id and parent_id let lookups by company or by parent avoid a full scan.
 */
@Entity(
    tableName = "categories",
    indices = [Index("company_id"), Index("parent_id")],
)
/**
 * A null parentId marks a category with no parent.
 */
data class CategoryEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "company_id") val companyId: Long,
    val name: String,
    @ColumnInfo(name = "parent_id") val parentId: Long?,
    @ColumnInfo(name = "preview_url") val previewUrl: String?,
    val icon: String?,
    @ColumnInfo(name = "displays_on_pos") val displaysOnPos: Boolean,
    val position: Int,
    @ColumnInfo(name = "tax_group_id") val taxGroupId: Long?,
    @ColumnInfo(name = "display_name") val displayName: String?,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
)
