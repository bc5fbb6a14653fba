/*
 * Defines the Room table users, keyed by a caller-set id, with a company id, a username, an
 * optional email and an updatedAt string.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: Long,
    val companyId: Long,
    val username: String,
    val email: String?,
    val updatedAt: String
)
