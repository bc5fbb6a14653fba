package co.misaro.betterpos.data.local.entities

/**
 * groupId may be null; baseUnit is a flag per unit row.
 */
data class UnitEntity(
    val id: Long,
    val companyId: Long,
    val name: String,
    val identifier: String?,
    val baseUnit: Boolean,
    val groupId: Long?,
    val updatedAt: String
)
