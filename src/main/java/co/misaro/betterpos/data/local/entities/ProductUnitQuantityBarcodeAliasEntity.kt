package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each barcode can have only one alias per company. The second index covers lookups by product and
 * unit quantity.
 */
@Entity(
    tableName = "product_unit_quantity_barcode_aliases",
    indices = [
        Index(value = ["companyId", "barcode"], unique = true),
        Index(value = ["companyId", "productId", "unitQuantityId"])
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
