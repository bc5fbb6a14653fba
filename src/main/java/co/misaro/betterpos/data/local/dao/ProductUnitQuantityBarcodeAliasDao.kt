/*
 * Room queries over extra barcodes attached to product unit quantities; each row carries
 * unitQuantityId, productId and companyId. Reads either list the aliases of given unit quantities
 * or map a barcode back to unit quantity or product ids. The exact-match lookups join
 * product_unit_quantities so that only visible unit quantities count. Deletes go by productId or
 * unitQuantityId, without a company filter.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

@Dao
interface ProductUnitQuantityBarcodeAliasDao {
    /**
     * Rows are sorted by barcode text only, so aliases of different unit quantities come back
     * mixed; an empty id list returns no rows.
     */
    @Query(
        "SELECT * FROM product_unit_quantity_barcode_aliases WHERE companyId = :companyId AND unitQuantityId IN (:unitQuantityIds) ORDER BY barcode",
    )
    suspend fun findByUnitQuantityIds(unitQuantityIds: List<Long>,
        companyId: Long): List<ProductUnitQuantityBarcodeAliasEntity>

    /**
     * A row clashing on a unique key is replaced rather than failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ProductUnitQuantityBarcodeAliasEntity>)

    /**
     * Removes every alias of the given products, in any company.
     */
    @Query("DELETE FROM product_unit_quantity_barcode_aliases WHERE productId IN (:productIds)")
    suspend fun deleteByProductIds(productIds: List<Long>)

    /**
     * Clears all aliases of one unit quantity; upsertAll alone would leave behind aliases that a
     * new set no longer contains.
     */
    @Query("DELETE FROM product_unit_quantity_barcode_aliases WHERE unitQuantityId = :unitQuantityId")
    suspend fun deleteByUnitQuantityId(unitQuantityId: Long)

    /** productIds whose alias barcode matches [like] (SQL LIKE pattern) in [companyId]. */
    @Query("SELECT DISTINCT productId FROM product_unit_quantity_barcode_aliases WHERE companyId = :companyId AND barcode LIKE :like LIMIT :limit")
    suspend fun productIdsByBarcodeLike(like: String, companyId: Long, limit: Int): List<Long>

    /** Visible unitQuantityIds carrying the exact alias [barcode]. */
    @Query("SELECT DISTINCT a.unitQuantityId FROM product_unit_quantity_barcode_aliases a INNER JOIN product_unit_quantities u ON u.id = a.unitQuantityId AND u.companyId = a.companyId WHERE a.companyId = :companyId AND a.barcode = :barcode AND u.visible = 1 LIMIT :limit")
    suspend fun unitQuantityIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long>

    /** The most-recent unit quantity a barcode aliases in [companyId], or null. */
    @Query("SELECT u.* FROM product_unit_quantities u INNER JOIN product_unit_quantity_barcode_aliases a ON u.id = a.unitQuantityId WHERE u.companyId = :companyId AND a.companyId = :companyId AND a.barcode = :barcode AND u.visible = 1 ORDER BY a.id DESC LIMIT 1")
    suspend fun findUnitQuantityByAliasBarcode(barcode: String, companyId: Long,
    ): ProductUnitQuantityEntity?

    /** Whether the barcode aliases a unit quantity of a product other than [productId]. */
    @Query("SELECT COUNT(*) FROM product_unit_quantity_barcode_aliases WHERE companyId = :companyId AND barcode = :barcode AND productId != :productId")
    suspend fun countElsewhere(barcode: String, productId: Long, companyId: Long): Int
}
