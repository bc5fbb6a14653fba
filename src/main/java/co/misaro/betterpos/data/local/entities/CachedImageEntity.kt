/*
 * Room row in cached_images, one per path, recording its local file and update time.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_images")
data class CachedImageEntity(
    @PrimaryKey val path: String,
    val localFile: String,
    val updatedAt: String,
)
