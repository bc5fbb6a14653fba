/*
 * Defines a Room table of queued sync rows, each holding a serialized payload for one company,
 * entity, entityRef and action, plus status, retry count and retry timing; its indices serve
 * identity lookups, company-wide scans and selection by status and next retry time.
 */
package co.misaro.betterpos.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Durable queue of mutations/events awaiting sync with the server, generic
 * across entity types and keyed by (entity, action).
 */
@Entity(
    tableName = "pending_sync_queue",
    indices = [
        Index(value = ["companyId", "entity", "entityRef", "action"], name = "idx_pending_sync_identity"),
        Index(value = ["status", "nextRetryAtMs"], name = "index_pending_sync_queue_status_nextRetryAtMs"),
        Index(value = ["companyId"], name = "idx_pending_sync_company"),
    ],
)
/**
 * A queueId of 0 lets Room assign the key on insert.
 */
data class PendingSyncQueueEntity(
    @PrimaryKey(autoGenerate = true) val queueId: Long = 0,
    val companyId: Long,
    val entity: String,
    val entityRef: String,
    val action: String,
    val payload: String,
    val status: String,
    val retryCount: Int,
    val createdTime: Long,
    val syncTime: Long?,
    val nextRetryAtMs: Long = 0,
    val lastError: String? = null,
) {
    /**
     * Status and action columns are plain strings; the entity itself does not restrict them to
     * these constants.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCING = "syncing"
        const val STATUS_DONE = "done"
        const val STATUS_FAILED = "failed"

        const val ACTION_CREATE = "create"
        const val ACTION_UPDATE = "update"
        const val ACTION_DELETE = "delete"
    }
}
