package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * An alternate barcode for an existing product.
 */
@Entity(
    tableName = "product_alt_barcode",
    foreignKeys = [
        ForeignKey(
            entity = ProductEntity::class,
            parentColumns = ["id", "companyId"],
            childColumns = ["productId", "companyId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    primaryKeys = ["productId", "barcode"],
    indices = [Index(value = ["companyId"])],
)
/**
 * The key pair blocks duplicate barcodes per product; matching on companyId ties barcodes to the
 * same company, and deleting the product deletes them.
 */
data class ProductAltBarcodeEntity(
    val productId: Long,
    val companyId: Long,
    val barcode: String,
)
