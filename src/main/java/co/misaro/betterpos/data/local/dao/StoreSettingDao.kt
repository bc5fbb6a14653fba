/*
 * Store settings kept as keyed rows: get reads one row by key, upsertAll replaces conflicting
 * rows, and count covers the whole table.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.StoreSettingEntity

@Dao
interface StoreSettingDao {
    /**
     * key is backtick-quoted because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM store_settings WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): StoreSettingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(settings: List<StoreSettingEntity>)

    @Query("SELECT COUNT(*) FROM store_settings")
    suspend fun count(): Int
}
