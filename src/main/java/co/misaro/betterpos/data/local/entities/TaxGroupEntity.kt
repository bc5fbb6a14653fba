/*
 * Defines the Room table tax_groups, one row per caller-assigned id, with a company id, a name and
 * an updatedAt string.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tax_groups")
data class TaxGroupEntity(
    @PrimaryKey val id: Long,
    val companyId: Long,
    val name: String,
    val updatedAt: String
)
