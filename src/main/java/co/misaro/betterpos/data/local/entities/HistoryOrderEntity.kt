/*
 * Maps one past order to a row of the history_orders table, keeping its summary fields flat so
 * they can be filtered without parsing the full record. Each of the four indices leads with
 * company_id, so every indexed lookup is scoped to one company. The first index then narrows by
 * payment_status and orders by created_at, with id last as a tiebreaker for rows sharing a
 * timestamp.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The key is the order id alone (history_lines reference it). Columns are snake_case, as the
 * offline history search's raw SQL reads them.
 */
@Entity(
    tableName = "history_orders",
    primaryKeys = ["id"],
    indices = [
        Index(value = ["company_id", "payment_status", "created_at", "id"]),
        Index(value = ["company_id", "code_lc"]),
        Index(value = ["company_id", "customer_id"]),
        Index(value = ["company_id", "created_at"]),
    ]
)
/**
 * createdAt and updatedAt are Strings, so the created_at indices sort them as text. That order
 * matches time only if every stored value uses one fixed-width format. payments and doc are opaque
 * strings here; this class imposes no format on them.
 */
data class HistoryOrderEntity(
    val id: Long,
    @ColumnInfo(name = "company_id") val companyId: Long,
    @ColumnInfo(name = "store_id") val storeId: Long?,
    @ColumnInfo(name = "code_lc") val codeLc: String,
    @ColumnInfo(name = "title_lc") val titleLc: String?,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "payment_status") val paymentStatus: String,
    val total: Double,
    @ColumnInfo(name = "register_id") val registerId: Long?,
    @ColumnInfo(name = "author_id") val authorId: Long?,
    @ColumnInfo(name = "customer_id") val customerId: Long?,
    @ColumnInfo(name = "customer_text") val customerText: String,
    @ColumnInfo(name = "cashier_text") val cashierText: String,
    val payments: String,
    @ColumnInfo(name = "quick_sale") val quickSale: Boolean,
    @ColumnInfo(name = "qs_bill_lc") val qsBillLc: String?,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    val doc: String
)
