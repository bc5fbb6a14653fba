package co.misaro.betterpos.data.local.entities

/**
 * id defaults to 0L when omitted, and saleUuid is a String like SaleEntity.uuid.
 */
data class SaleItemEntity(
  val id: Long = 0L,
  val companyId: Long,
  val saleUuid: String,
  val productId: Long,
  val quantity: Double,
  val unitPrice: Double,
  val total: Double,
)
