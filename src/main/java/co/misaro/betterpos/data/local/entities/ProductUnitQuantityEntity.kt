/*
 * Room entity storing one row per sellable unit of a product, with its prices, stock levels and
 * barcode.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity

/**
 * The composite key makes a row unique per companyId and id pair, so ids may repeat across
 * companies.
 */
@Entity(
    tableName = "product_unit_quantities",
    primaryKeys = ["companyId", "id"]
)
data class ProductUnitQuantityEntity(
  val id: Long,
  val companyId: Long,
  val productId: Long,
  val unitId: Long?,
  val unitName: String?,
  val salePrice: Double,
  val salePriceGross: Double,
  val salePriceNet: Double,
  val salePriceTax: Double,
  val quantity: Double,
  val lowQuantity: Double,
  val visible: Boolean,
  val barcode: String? = null,
  val isDefaultSellingUnit: Boolean = false,
  val isManualWeight: Boolean = false,
  val mrp: Double? = null,
)
