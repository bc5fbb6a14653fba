/*
 * Room access to a company's units: a count, all rows in id order either once or as a Flow that
 * re-emits on table changes, a single unit by id or null, plus batch upsert and delete.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.UnitEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UnitDao {
    @Query("SELECT COUNT(*) FROM units WHERE companyId = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT * FROM units WHERE companyId = :companyId ORDER BY id")
    fun observeAll(companyId: Long): Flow<List<UnitEntity>>

    @Query("SELECT * FROM units WHERE companyId = :companyId ORDER BY id")
    suspend fun findAll(companyId: Long): List<UnitEntity>

    @Query("SELECT * FROM units WHERE id = :id AND companyId = :companyId LIMIT 1")
    suspend fun findById(id: Long, companyId: Long): UnitEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(units: List<UnitEntity>)

    /**
     * Removes by id only, ignoring companyId.
     */
    @Query("DELETE FROM units WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
