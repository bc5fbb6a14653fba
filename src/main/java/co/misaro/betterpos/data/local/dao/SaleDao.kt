/*
 * Room access to sales rows. upsert replaces a conflicting sale, findByStatus lists one company's
 * sales in a given syncStatus, and observeAll streams them newest first as a Flow. markSynced
 * stamps a sale found by uuid.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.SaleEntity
import kotlinx.coroutines.flow.Flow

/** Sale lookups + upserts. */
@Dao
interface SaleDao {
    /**
     * Rows whose syncStatus value is NULL are not counted, since `!=` against NULL is never
     * true.
     */
    @Query("SELECT COUNT(*) FROM sales WHERE companyId = :companyId AND registerId = :registerId AND syncStatus != 'synced'")
    suspend fun countNotSyncedForRegister(companyId: Long, registerId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sale: SaleEntity)

    @Query("SELECT * FROM sales WHERE syncStatus = :status AND companyId = :companyId")
    suspend fun findByStatus(status: String, companyId: Long): List<SaleEntity>

    @Query("SELECT * FROM sales WHERE companyId = :companyId ORDER BY createdAt DESC")
    fun observeAll(companyId: Long): Flow<List<SaleEntity>>

    /**
     * Matches by uuid alone, across companies; the default 'synced' status stops
     * countNotSyncedForRegister from counting the sale.
     */
    @Query("UPDATE sales SET syncStatus = :status, serverId = :serverId WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, serverId: Long, status: String = "synced")
}
