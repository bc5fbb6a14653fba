/*
 * Defines the Room table suppliers, keyed by a caller-set id that Room does not auto-generate;
 * phone and email may be null.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "suppliers")
data class SupplierEntity(
    @PrimaryKey val id: Long,
    val companyId: Long,
    val name: String,
    val phone: String?,
    val email: String?,
    val updatedAt: String
)
