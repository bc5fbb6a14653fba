package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

/**
 * Extra barcodes for unit quantities. Each row also carries productId and companyId, so lookups
 * can go to either level.
 */
@Dao
interface ProductUnitQuantityBarcodeAliasDao {
    @Query(
        "SELECT * FROM product_unit_quantity_barcode_alias WHERE companyId = :companyId AND unitQuantityId IN (:unitQuantityIds) ORDER BY barcodeAlias",
    )
    /**
     * Sorted by alias text. An empty id list returns nothing.
     */
    suspend fun findByUnitQuantityIds(unitQuantityIds: List<Long>,
        companyId: Long): List<ProductUnitQuantityBarcodeAliasEntity>

    /**
     * Conflicting rows are replaced by the incoming ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ProductUnitQuantityBarcodeAliasEntity>)

    /**
     * Matches on productId only, so every alias of those products goes.
     */
    @Query("DELETE FROM product_unit_quantity_barcode_alias WHERE productId IN (:productIds)")
    suspend fun deleteByProductIds(productIds: List<Long>)

    /**
     * Removes every alias of this one unit quantity.
     */
    @Query("DELETE FROM product_unit_quantity_barcode_alias WHERE unitQuantityId = :unitQuantityId")
    suspend fun deleteByUnitQuantityId(unitQuantityId: Long)

    /** productIds whose alias barcode matches [like] (SQL LIKE pattern) in [companyId]. */
    @Query("SELECT DISTINCT productId FROM product_unit_quantity_barcode_alias WHERE companyId = :companyId AND barcodeAlias LIKE :like LIMIT :limit")
    suspend fun productIdsByBarcodeLike(like: String, companyId: Long, limit: Int): List<Long>

    /** unitQuantityIds carrying the exact alias [barcode]. */
    @Query("SELECT DISTINCT unitQuantityId FROM product_unit_quantity_barcode_alias WHERE companyId = :companyId AND barcodeAlias = :barcode AND isHidden = 0 LIMIT :limit")
    suspend fun unitQuantityIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long>

    /** The most-recent unit quantity a barcode aliases in [companyId], or null. */
    @Query("SELECT u.* FROM product_unit_quantity u INNER JOIN product_unit_quantity_barcode_alias a ON u.id = a.unitQuantityId WHERE u.companyId = :companyId AND a.companyId = :companyId AND a.barcodeAlias = :barcode AND u.isHidden = 0 ORDER BY a.id DESC LIMIT 1")
    suspend fun findUnitQuantityByAliasBarcode(barcode: String, companyId: Long,
    ): ProductUnitQuantityEntity?

    /** Whether the barcode aliases a unit quantity of a product other than [productId]. */
    @Query("SELECT COUNT(*) FROM product_unit_quantity_barcode_alias WHERE companyId = :companyId AND barcodeAlias = :barcode AND productId != :productId")
    suspend fun countElsewhere(barcode: String, productId: Long, companyId: Long): Int
}
