/*
 * Room access to cached_images: findByPath reads at most one row for a path, or null when there is
 * none, and upsert overwrites any row it conflicts with.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.CachedImageEntity

/** Image-cache metadata lookups. */
@Dao
interface CachedImageDao {
    @Query("SELECT * FROM cached_images WHERE path = :path LIMIT 1")
    suspend fun findByPath(path: String): CachedImageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: CachedImageEntity)
}
