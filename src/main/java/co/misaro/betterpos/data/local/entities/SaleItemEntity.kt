/*
 * Room entity for one line of a sale, tied to its sale through saleUuid.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "sale_items")
data class SaleItemEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0L,
  val companyId: Long,
  val saleUuid: String,
  val productId: Long,
  val quantity: Double,
  val unitPrice: Double,
  val total: Double,
)
