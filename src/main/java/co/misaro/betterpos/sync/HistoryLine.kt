package co.misaro.betterpos.sync

/**
 * One line of a stored order.
 */
data class HistoryLine(
    val id: Long,
    val productId: Long?,
    val unitQuantityId: Long?,
    val baseUnitSourceId: Long?,
    val unitId: Long?,
    val name: String,
    val unitName: String?,
    val quantity: Double,
    val totalPrice: Double,
)
