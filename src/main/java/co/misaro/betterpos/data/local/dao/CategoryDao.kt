/*
 * Room queries over the categories table, and every read is filtered by company_id so one
 * company's rows never mix with another's. Reads come either as one-shot suspend lists or as a
 * Flow that re-emits when the table changes. Writes go through upsertAll and deleteByIds.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.CategoryEntity
import kotlinx.coroutines.flow.Flow

/** Category lookups + upserts. */
@Dao
interface CategoryDao {
    @Query("SELECT COUNT(*) FROM categories WHERE company_id = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT * FROM categories WHERE company_id = :companyId ORDER BY id")
    suspend fun findAll(companyId: Long): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE company_id = :companyId ORDER BY id")
    fun observeAll(companyId: Long): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE id = :id AND company_id = :companyId LIMIT 1")
    suspend fun findById(id: Long, companyId: Long): CategoryEntity?

    @Query("SELECT * FROM categories WHERE parent_id = :parentId AND company_id = :companyId")
    suspend fun findByParentId(parentId: Long, companyId: Long): List<CategoryEntity>

    /**
     * Sorts case-insensitively first, then by raw name so case-only variants keep a fixed order.
     * Example: 'banana', 'apple', 'Apple' come out as 'Apple', 'apple', 'banana'.
     */
    @Query(
        "SELECT * FROM categories WHERE parent_id IS NULL AND company_id = :companyId " +
            "ORDER BY LOWER(name), name ASC"
    )
    suspend fun findRootCategories(companyId: Long): List<CategoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(categories: List<CategoryEntity>)

    @Query("SELECT preview_url FROM categories WHERE company_id = :companyId AND preview_url IS NOT NULL")
    suspend fun previewUrls(companyId: Long): List<String>

    /**
     * Deletes by id alone, in any company.
     */
    @Query("DELETE FROM categories WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
