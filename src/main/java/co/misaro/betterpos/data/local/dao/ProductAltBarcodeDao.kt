package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.ProductAltBarcodeEntity

/** Non-unique alternate barcodes; search by barcode maps back to the product. */
@Dao
interface ProductAltBarcodeDao {
    /**
     * Alternate barcodes are not unique: a product can have several, and one barcode can map to
     * several products.
     */
    @Query("SELECT barcode FROM product_alt_barcodes WHERE productId = :productId AND companyId = :companyId")
    suspend fun barcodesOf(productId: Long, companyId: Long): List<String>

    /**
     * Rows whose key conflicts are replaced by the incoming ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ProductAltBarcodeEntity>)

    /**
     * Matches on productId only. An empty list deletes nothing.
     */
    @Query("DELETE FROM product_alt_barcodes WHERE productId IN (:productIds)")
    suspend fun deleteByProductIds(productIds: List<Long>)

    /** productIds carrying the exact alternate [barcode] in [companyId]. */
    @Query("SELECT DISTINCT productId FROM product_alt_barcodes WHERE companyId = :companyId AND barcode = :barcode LIMIT :limit")
    suspend fun productIds(barcode: String, companyId: Long, limit: Int): List<Long>

    /** productIds whose alternate barcode contains [like] (SQL LIKE pattern) in [companyId]. */
    @Query("SELECT DISTINCT productId FROM product_alt_barcodes WHERE companyId = :companyId AND barcode LIKE :like LIMIT :limit")
    suspend fun productIdsByBarcodeLike(like: String, companyId: Long, limit: Int): List<Long>

    /** Visible, available products carrying the exact alternate [barcode] in [companyId]. */
    @Query(
        "SELECT DISTINCT a.productId FROM product_alt_barcodes a " +
            "JOIN products p ON p.id = a.productId AND p.companyId = a.companyId " +
            "WHERE a.companyId = :companyId AND a.barcode = :barcode AND p.searchable = 1 AND (p.status IS NULL OR p.status = 'available') LIMIT :limit",
    )
    /**
     * The join requires both id and companyId to match. Products that are hidden (not searchable)
     * or not available are left out.
     */
    suspend fun availableProductIds(barcode: String, companyId: Long, limit: Int): List<Long>
}
