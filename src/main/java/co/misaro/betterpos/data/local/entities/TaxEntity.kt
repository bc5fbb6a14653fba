package co.misaro.betterpos.data.local.entities

/**
 * A tax may have no group, since taxGroupId can be null.
 */
data class TaxEntity(
    val id: Long,
    val companyId: Long,
    val name: String,
    val rate: Double,
    val taxGroupId: Long?,
    val updatedAt: String
)
