package co.misaro.betterpos.data.local.entities

/**
 * Phone and email may be null; data-class equality also compares updatedAt.
 */
data class SupplierEntity(
    val id: Long,
    val companyId: Long,
    val name: String,
    val phone: String?,
    val email: String?,
    val updatedAt: String
)
