/*
 * Room row for the customers table, one per id and scoped to a company; name and contact fields
 * may be null.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The company_id index lets per-company lookups avoid a full scan.
 */
@Entity(
    tableName = "customers",
    indices = [Index("company_id")],
)
data class CustomerEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "company_id") val companyId: Long,
    @ColumnInfo(name = "first_name") val firstName: String?,
    @ColumnInfo(name = "last_name") val lastName: String?,
    val email: String?,
    val phone: String?,
    @ColumnInfo(name = "account_amount") val accountAmount: Double,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
)
