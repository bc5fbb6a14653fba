/*
 * Defines the Room table taxes, with a Double rate; taxGroupId is nullable and has no declared
 * foreign key, so Room does not check it against tax_groups.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "taxes")
data class TaxEntity(
    @PrimaryKey val id: Long,
    val companyId: Long,
    val name: String,
    val rate: Double,
    val taxGroupId: Long?,
    val updatedAt: String
)
