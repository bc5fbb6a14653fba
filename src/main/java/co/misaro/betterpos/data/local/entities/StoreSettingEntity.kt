/*
 * Room entity keeping store settings as text key-value pairs, one row per key.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "store_settings")
data class StoreSettingEntity(
  @PrimaryKey val key: String,
  val value: String?,
  val updatedAt: String,
)
