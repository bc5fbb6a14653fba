package co.misaro.betterpos.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The order_id index lets loading (and cascade-deleting) one order's lines avoid a full scan. A line
 * needs its order to exist, and deleting the order deletes its lines.
 */
@Entity(
    tableName = "history_lines",
    foreignKeys = [
        ForeignKey(
            entity = HistoryOrderEntity::class,
            parentColumns = ["id"],
            childColumns = ["order_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["company_id", "product_id", "order_id"]), Index("order_id")],
)
/**
 * Product and unit references may be null; nameLc, quantity and totalPrice are always present.
 */
data class HistoryLineEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "order_id") val orderId: Long,
    @ColumnInfo(name = "company_id") val companyId: Long,
    @ColumnInfo(name = "product_id") val productId: Long?,
    @ColumnInfo(name = "unit_quantity_id") val unitQuantityId: Long?,
    @ColumnInfo(name = "base_unit_source_id") val baseUnitSourceId: Long?,
    @ColumnInfo(name = "unit_id") val unitId: Long?,
    @ColumnInfo(name = "name_lc") val nameLc: String,
    @ColumnInfo(name = "unit_name") val unitName: String?,
    val quantity: Double,
    @ColumnInfo(name = "total_price") val totalPrice: Double,
)
