/*
 * Room queries for products, and every one is filtered by companyId except deleteByIds. Full-row
 * lookups ignore visibility, while the id matchers return distinct ids of searchable products
 * whose status is null or 'available', capped by limit. Name and SKU matchers apply LOWER only to
 * the column, so the caller must pass lowercase text. LIKE matchers take whatever wildcards the
 * caller supplies.
 */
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
    @Query("SELECT * FROM products WHERE companyId = :companyId ORDER BY id")
    fun observeAll(companyId: Long): Flow<List<ProductEntity>>

    @Query("SELECT * FROM products WHERE id = :id AND companyId = :companyId LIMIT 1")
    suspend fun findById(id: Long, companyId: Long): ProductEntity?

    @Query("SELECT * FROM products WHERE id IN (:ids) AND companyId = :companyId")
    suspend fun findByIds(ids: List<Long>, companyId: Long): List<ProductEntity>

    /**
     * Matches only the product's own barcode, with no visibility or status check; if several rows
     * share that barcode, LIMIT 1 returns any one of them.
     */
    @Query("SELECT * FROM products WHERE barcode = :barcode AND companyId = :companyId LIMIT 1")
    suspend fun findByBarcode(barcode: String, companyId: Long): ProductEntity?

    @Query("SELECT * FROM products WHERE sku = :sku AND companyId = :companyId LIMIT 1")
    suspend fun findBySku(sku: String, companyId: Long): ProductEntity?

    // Each product's stored gallery JSON array ([{url, featured}]); products without one are skipped.
    @Query("SELECT gallery FROM products WHERE companyId = :companyId AND gallery IS NOT NULL")
    suspend fun galleries(companyId: Long): List<String>

    @Query("SELECT COUNT(*) FROM products WHERE companyId = :companyId")
    suspend fun count(companyId: Long): Int

    /**
     * Counts hidden and unavailable products too, unlike findByCategoryId.
     */
    @Query("SELECT COUNT(*) FROM products WHERE categoryId = :categoryId AND companyId = :companyId")
    suspend fun countByCategoryId(categoryId: Long, companyId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<ProductEntity>)

    /**
     * Deletes by id alone, in any company.
     */
    @Query("DELETE FROM products WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Example: query 'abc-1' finds SKU 'ABC-1' through LOWER(sku), while barcode must match
     * exactly. Hidden and unavailable products are included.
     */
    @Query(
        "SELECT * FROM products WHERE companyId = :companyId AND (LOWER(sku) = :query OR LOWER(name) = :query OR barcode = :query) ORDER BY barcode ASC LIMIT :limit",
    )
    /**
     * Returns at most 5 rows by default, ordered by barcode with NULL barcodes first, since SQLite
     * sorts NULL lowest.
     */
    suspend fun search(companyId: Long, query: String, limit: Int = 5): List<ProductEntity>

    /**
     * Status is not checked here, so a pinned searchable product shows even when it is not
     * available.
     */
    @Query("SELECT * FROM products WHERE companyId = :companyId AND pinned = 1 AND searchable = 1 ORDER BY LOWER(name) COLLATE NOCASE ASC")
    suspend fun findPinned(companyId: Long): List<ProductEntity>

    /**
     * Example: limit 20 with offset 40 returns the third page of the category's searchable
     * products.
     */
    @Query("SELECT * FROM products WHERE companyId = :companyId AND categoryId = :categoryId AND searchable = 1 ORDER BY LOWER(name) COLLATE NOCASE ASC LIMIT :limit OFFSET :offset")
    suspend fun findByCategoryId(categoryId: Long, companyId: Long, limit: Int, offset: Int): List<ProductEntity>

    // Id lookups for the search; matching is resolved in SQL.

    /** Exact barcode OR SKU — a SKU typed in the barcode box still resolves to the product. */
    @Query("SELECT * FROM products WHERE companyId = :companyId AND (barcode = :barcode OR sku = :barcode) LIMIT 1")
    suspend fun findByOwnBarcode(barcode: String, companyId: Long): ProductEntity?

    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND barcode = :barcode AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun availableIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long>

    /**
     * Runs the same query as idsByNameLike. '%milk%' matches a name holding 'Milk', since the name
     * column is lowered.
     */
    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND LOWER(name) LIKE :like AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun availableIdsMatching(like: String, companyId: Long, limit: Int): List<Long>

    /**
     * 'abc' finds SKU 'ABC', but 'ABC' finds nothing, because only the column is lowered.
     */
    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND LOWER(sku) = :lowered AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun idsBySku(lowered: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND LOWER(sku) LIKE :like AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun idsBySkuLike(like: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND LOWER(name) = :lowered AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun idsByName(lowered: String, companyId: Long, limit: Int): List<Long>

    @Query("SELECT DISTINCT id FROM products WHERE companyId = :companyId AND LOWER(name) LIKE :like AND searchable = 1 AND (status IS NULL OR status = 'available') LIMIT :limit")
    suspend fun idsByNameLike(like: String, companyId: Long, limit: Int): List<Long>
}
