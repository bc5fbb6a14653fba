package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per locally created product awaiting upload, keyed by a uuid rather than the temp ids;
 * server ids stay null until known.
 */
@Entity(
    tableName = "pending_products",
    indices = [Index("companyId"), Index("tempProductId"), Index("tempUnitQuantityId")],
)
data class PendingProductEntity(
    @PrimaryKey
    val uuid: String,
    val companyId: Long,
    // Temp ids handed out locally when enqueued.
    val tempProductId: Long,
    val tempUnitQuantityId: Long,
    val name: String,
    val barcode: String?,
    // Serialised upload payload.
    val payload: String,
    // Serialised product snapshot.
    val product: String,
    // pending → uploaded → linked, or failed.
    val status: String = STATUS_PENDING,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = 0L,
    val lastError: String? = null,
    // Real product / unit quantity / unit ids on the server, once known.
    val serverProductId: Long? = null,
    val serverUnitQuantityId: Long? = null,
    val serverUnitId: Long? = null,
    val createdAtMs: Long,
) {
    /**
     * Status is stored as free text; these are the only values named here, and a new row starts as
     * STATUS_PENDING.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_UPLOADED = "uploaded"
        const val STATUS_LINKED = "linked"
        const val STATUS_FAILED = "failed"
    }
}
