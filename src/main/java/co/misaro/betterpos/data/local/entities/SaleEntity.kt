/*
 * Room entity for a recorded sale, keyed by a string uuid, with a text column tracking its sync
 * status.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales")
data class SaleEntity(
  @PrimaryKey val uuid: String,
  val companyId: Long,
  val serverId: Long?,
  val customerId: Long?,
  val total: Double,
  val paymentStatus: String,
  val createdAt: String,
  val syncStatus: String,
  val registerId: Long? = null,
) {
  /**
   * Values for syncStatus, which is a plain String column, so Room does not limit it to these.
   */
  companion object {
    const val SYNC_STATUS_PENDING = "pending"
    const val SYNC_STATUS_SYNCED = "synced"
    const val SYNC_STATUS_FAILED = "failed"
  }
}
