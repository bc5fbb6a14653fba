/*
 * Defines the Room table sync_history, with one row per resource string because resource is the
 * primary key.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_history")
data class SyncHistoryEntity(
    @PrimaryKey val resource: String,
    val lastSyncAt: String,
    val lastSyncEpoch: Long
)
