/*
 * Reads, overwrites and removes sync-history rows by resource name. find returns only the first
 * match, while delete removes every row of that resource.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity

/** Sync-history lookups. */
@Dao
interface SyncHistoryDao {
    @Query("SELECT * FROM sync_history WHERE resource = :resource LIMIT 1")
    suspend fun find(resource: String): SyncHistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: SyncHistoryEntity)

    @Query("DELETE FROM sync_history WHERE resource = :resource")
    suspend fun delete(resource: String)
}
