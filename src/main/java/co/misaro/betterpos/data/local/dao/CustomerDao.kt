/*
 * Room access to one company's customers: a row count, a Flow of all customers sorted by first
 * then last name that re-emits when the table changes, and a batch upsert that replaces
 * conflicting rows.
 */
package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.CustomerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Query("SELECT COUNT(*) FROM customers WHERE company_id = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT * FROM customers WHERE company_id = :companyId ORDER BY first_name, last_name")
    fun observeAll(companyId: Long): Flow<List<CustomerEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(customers: List<CustomerEntity>)
}
