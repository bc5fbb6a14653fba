package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One single-column index per lookup column; a barcode may alias more than one unit quantity.
 */
@Entity(
    tableName = "product_unit_quantity_barcode_aliases",
    indices = [
        Index("unitQuantityId"),
        Index("productId"),
        Index("barcode"),
        Index("companyId"),
    ]
)
data class ProductUnitQuantityBarcodeAliasEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val companyId: Long,
    val productId: Long,
    val unitQuantityId: Long,
    val barcode: String,
)
