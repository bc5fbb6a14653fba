package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.ProductEntity
import kotlinx.coroutines.flow.Flow

/** Product lookups + upserts. */
@Dao
interface ProductDao {
    @Query("SELECT * FROM product WHERE companyId = :companyId ORDER BY id")
    fun observeAll(companyId: Long): Flow<List<ProductEntity>>

    @Query("SELECT * FROM product WHERE id = :id AND companyId = :companyId LIMIT 1")
    suspend fun findById(id: Long, companyId: Long): ProductEntity?

    @Query("SELECT * FROM product WHERE id IN (:ids) AND companyId = :companyId")
    suspend fun findByIds(ids: List<Long>, companyId: Long): List<ProductEntity>

    @Query("SELECT * FROM product WHERE barcode = :barcode AND companyId = :companyId LIMIT 1")
    suspend fun findByBarcode(barcode: String, companyId: Long): ProductEntity?

    @Query("SELECT * FROM product WHERE sku = :sku AND companyId = :companyId LIMIT 1")
    suspend fun findBySku(sku: String, companyId: Long): ProductEntity?

    // Builds a gallery URL for each sellable product from its url_path, using the
    // subdomain when the product has no barcode.
    @Query(
        "SELECT CASE WHEN barcode IS NOT NULL AND barcode != '' " +
            "THEN 'https://shop.example' || json_extract(taxMapping, '\$.url_path') || '.html' " +
            "ELSE 'https://' || json_extract(taxMapping, '\$.subdomain') || '.shop.example' || json_extract(taxMapping, '\$.url_path') || '.html' END " +
            "FROM product WHERE companyId = :companyId " +
            "AND activeForSelling = 1 AND isHidden = 0 " +
            "AND json_extract(taxMapping, '\$.url_path') IS NOT NULL " +
            "AND (json_extract(taxMapping, '\$.subdomain') IS NOT NULL OR (barcode IS NOT NULL AND barcode != ''))",
    )
    suspend fun galleries(companyId: Long): List<String>

    @Query("SELECT COUNT(*) FROM product WHERE companyId = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT COUNT(*) FROM product WHERE categoryId = :categoryId AND companyId = :companyId")
    suspend fun countByCategoryId(categoryId: Long, companyId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<ProductEntity>)

    @Query("DELETE FROM product WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query(
        "SELECT * FROM product WHERE companyId = :companyId AND (defaultCodeLowerCase = :query OR nameLowerCase = :query OR barcode = :query) ORDER BY barcode ASC LIMIT :limit",
    )
    suspend fun search(companyId: Long, query: String, limit: Int = 5): List<ProductEntity>

    @Query("SELECT * FROM product WHERE companyId = :companyId AND isToBeSold AND isHidden = 0 ORDER BY nameLowerCase COLLATE NOCASE ASC")
    suspend fun findPinned(companyId: Long): List<ProductEntity>

    @Query("SELECT * FROM product WHERE companyId = :companyId AND categoryId = :categoryId AND isHidden = 0 ORDER BY nameLowerCase COLLATE NOCASE ASC LIMIT :limit OFFSET :offset")
    suspend fun findByCategoryId(categoryId: Long, companyId: Long, limit: Int, offset: Int): List<ProductEntity>

    // Id lookups for the search; matching is resolved in SQL.

    /** Exact barcode OR SKU — a SKU typed in the barcode box still resolves to the product. */
    @Query("SELECT * FROM product WHERE companyId = :companyId AND (barcode = :barcode OR sku = :barcode) LIMIT 1")
    suspend fun findByOwnBarcode(barcode: String, companyId: Long): ProductEntity?

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND barcode = :barcode AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun availableIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND sku LIKE :like AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun availableIdsMatching(like: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND defaultCodeLowerCase = :lowered AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun idsBySku(lowered: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND defaultCodeLowerCase LIKE :like AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun idsBySkuLike(like: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND nameLowerCase = :lowered AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun idsByName(lowered: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM product WHERE companyId = :companyId AND nameLowerCase LIKE :like AND isHidden = 0 AND activeForSelling = 1 LIMIT :limit")
    suspend fun idsByNameLike(like: String, companyId: Long, limit: Int): List<Long>
}
