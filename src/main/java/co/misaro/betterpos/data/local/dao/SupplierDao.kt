/*
 * Room access to one company's suppliers: a row count, a Flow of all suppliers ordered by name
 * that re-emits when the table changes, and a batch upsert that replaces conflicting rows.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.SupplierEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SupplierDao {
    @Query("SELECT COUNT(*) FROM suppliers WHERE companyId = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT * FROM suppliers WHERE companyId = :companyId ORDER BY name")
    fun observeAll(companyId: Long): Flow<List<SupplierEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(suppliers: List<SupplierEntity>)
}
