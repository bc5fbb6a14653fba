/*
 * Room entity for a queue of local product edits, keyed by a caller-supplied uuid and indexed by
 * companyId and productId. A new row defaults to status pending, zero attempts, no error and a
 * nextAttemptAtMs of 0.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "pending_product_edits",
    indices = [Index("companyId"), Index("productId")],
)
data class PendingProductEditEntity(
    @PrimaryKey val uuid: String,
    val companyId: Long,
    val productId: Long,
    val unitQuantityId: Long?,
    val name: String,
    val payload: String,
    val changes: String,
    val status: String = STATUS_PENDING,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = 0L,
    val lastError: String? = null,
    val createdAtMs: Long
) {
    /**
     * Status is stored as a plain String, so Room does not restrict the column to these six
     * values; the code that writes rows must use them consistently.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_UPLOADED = "uploaded"
        const val STATUS_FAILED = "failed"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_REDONE = "redone"
        const val STATUS_REFUSED = "refused"
    }
}
