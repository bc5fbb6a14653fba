package co.misaro.betterpos.data.local.entities

/**
 * Email may be null; equality compares every field, including updatedAt.
 */
data class UserEntity(
    val id: Long,
    val companyId: Long,
    val username: String,
    val email: String?,
    val updatedAt: String
)
