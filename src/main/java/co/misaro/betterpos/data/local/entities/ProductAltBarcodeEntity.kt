package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index

/**
 * An alternate barcode for an existing product.
 */
@Entity(
    tableName = "product_alt_barcodes",
    primaryKeys = ["productId", "barcode"],
    indices = [Index(value = ["companyId", "barcode"])],
)
/**
 * The key pair blocks duplicate barcodes per product; the (companyId, barcode) index serves barcode
 * lookups within a company. Rows are removed with their product by deleteByProductIds.
 */
data class ProductAltBarcodeEntity(
    val productId: Long,
    val companyId: Long,
    val barcode: String,
)
