package co.misaro.betterpos.data.local.entities

import androidx.room.Entity

/**
 * The key is companyId plus id, so the same order id can exist once per company, and id alone is
 * not unique.
 */
@Entity(
    tableName = "history_orders",
    primaryKeys = ["companyId", "id"]
)
data class HistoryOrderEntity(
    val id: Long,
    val companyId: Long,
    val storeId: Long?,
    val codeLc: String,
    val titleLc: String?,
    val createdAt: String,
    val paymentStatus: String,
    val total: Double,
    val registerId: Long?,
    val authorId: Long?,
    val customerId: Long?,
    val customerText: String,
    val cashierText: String,
    val payments: String,
    val quickSale: Boolean,
    val qsBillLc: String?,
    val updatedAt: String,
    val doc: String
)
