/*
 * Room access to a company's taxes: a count, a Flow of all taxes and a per-group list, both in id
 * order, plus a batch upsert and delete by id.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.TaxEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TaxDao {
    @Query("SELECT COUNT(*) FROM taxes WHERE companyId = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT * FROM taxes WHERE companyId = :companyId ORDER BY id")
    fun observeAll(companyId: Long): Flow<List<TaxEntity>>

    /**
     * All taxes of one group, in id order.
     */
    @Query("SELECT * FROM taxes WHERE taxGroupId = :taxGroupId AND companyId = :companyId ORDER BY id")
    suspend fun findByGroupId(taxGroupId: Long, companyId: Long): List<TaxEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(taxes: List<TaxEntity>)

    /**
     * Deletes by id without a companyId filter, so the ids alone decide which taxes are removed.
     */
    @Query("DELETE FROM taxes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
