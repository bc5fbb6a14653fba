/*
 * Room access to sale lines: insertAll writes items and replaces conflicting rows, and findBySale
 * reads back every item whose saleUuid matches, in no set order.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.SaleItemEntity

@Dao
interface SaleItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SaleItemEntity>)

    @Query("SELECT * FROM sale_items WHERE saleUuid = :saleUuid")
    suspend fun findBySale(saleUuid: String): List<SaleItemEntity>
}
