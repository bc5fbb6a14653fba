/*
 * Defines the Room table units with caller-set ids; identifier and groupId may be null, and Room
 * stores baseUnit as an integer 0 or 1.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "units")
data class UnitEntity(
    @PrimaryKey val id: Long,
    val companyId: Long,
    val name: String,
    val identifier: String?,
    val baseUnit: Boolean,
    val groupId: Long?,
    val updatedAt: String
)
