package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

/** Product → units-of-sale mapping. */
@Dao
interface ProductUnitQuantityDao {

    /** The product→unit mappings with the given ids. */
    @Query("SELECT * FROM product_unit_quantities WHERE id IN (:ids) AND companyId = :companyId")
    suspend fun findByIds(ids: List<Long>, companyId: Long): List<ProductUnitQuantityEntity>

    /**
     * Every unit quantity of one product, hidden ones included.
     */
    @Query("SELECT * FROM product_unit_quantities WHERE productId = :productId AND companyId = :companyId")
    suspend fun findByProductId(productId: Long, companyId: Long): List<ProductUnitQuantityEntity>

    /**
     * Batch form of findByProductId. Hidden rows are included, unlike the visible* queries, and an
     * empty list returns nothing.
     */
    @Query("SELECT * FROM product_unit_quantities WHERE productId IN (:productIds) AND companyId = :companyId")
    suspend fun findByProductIds(productIds: List<Long>, companyId: Long): List<ProductUnitQuantityEntity>

    /** The unit quantity carrying this main barcode, if any. */
    @Query("SELECT * FROM product_unit_quantities WHERE barcode = :barcode AND companyId = :companyId LIMIT 1")
    suspend fun findByBarcode(barcode: String, companyId: Long): ProductUnitQuantityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ProductUnitQuantityEntity>)

    /**
     * Matches on productId only and clears every unit quantity of those products. Aliases live in
     * another table and are not touched here.
     */
    @Query("DELETE FROM product_unit_quantities WHERE productId IN (:productIds)")
    suspend fun deleteByProductIds(productIds: List<Long>)

    /** Visible unitQuantityIds whose main barcode contains [like] (SQL LIKE pattern) in [companyId]. */
    @Query("SELECT DISTINCT id FROM product_unit_quantities WHERE companyId = :companyId AND barcode LIKE :like AND visible = 1 LIMIT :limit")
    suspend fun visibleIdsByBarcodeLike(like: String, companyId: Long, limit: Int): List<Long>

    /** Visible (visible = 1) unit quantities carrying the exact [barcode] in [companyId]. */
    @Query("SELECT DISTINCT id FROM product_unit_quantities WHERE companyId = :companyId AND barcode = :barcode AND visible = 1 LIMIT :limit")
    suspend fun visibleIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long>

    /** productIds whose unit-quantity main barcode contains [like] (SQL LIKE pattern) in [companyId]. */
    @Query("SELECT DISTINCT productId FROM product_unit_quantities WHERE companyId = :companyId AND barcode LIKE :like LIMIT :limit")
    suspend fun productIdsByBarcodeLike(like: String, companyId: Long, limit: Int): List<Long>

    /** Visible unit quantities OF [productIds] in [companyId], capped at [limit]. */
    @Query("SELECT DISTINCT id FROM product_unit_quantities WHERE companyId = :companyId AND productId IN (:productIds) AND visible = 1 LIMIT :limit")
    suspend fun visibleIdsOfProducts(productIds: List<Long>, companyId: Long, limit: Int): List<Long>
}
