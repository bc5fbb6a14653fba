package co.misaro.betterpos.data.local.entities

/**
 * updatedAt is a String, so any ordering on it compares text.
 */
data class TaxGroupEntity(
    val id: Long,
    val companyId: Long,
    val name: String,
    val updatedAt: String
)
