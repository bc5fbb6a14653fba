/*
 * Room access to tax groups scoped by companyId: all groups in id order, a single group or null, a
 * batch upsert that replaces conflicting rows, and delete by id.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.TaxGroupEntity

@Dao
interface TaxGroupDao {
    @Query("SELECT * FROM tax_groups WHERE companyId = :companyId ORDER BY id")
    suspend fun findAll(companyId: Long): List<TaxGroupEntity>

    @Query("SELECT * FROM tax_groups WHERE id = :id AND companyId = :companyId LIMIT 1")
    suspend fun findById(id: Long, companyId: Long): TaxGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(groups: List<TaxGroupEntity>)

    /**
     * No companyId filter here, so the ids alone decide which groups are removed.
     */
    @Query("DELETE FROM tax_groups WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
