/*
 * Room access to the users table: a bulk insert-or-replace and a row count.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.UserEntity

@Dao
interface UserDao {
    /**
     * A row whose primary key already exists is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(users: List<UserEntity>)

    @Query("SELECT COUNT(*) FROM users")
    suspend fun count(): Int
}
