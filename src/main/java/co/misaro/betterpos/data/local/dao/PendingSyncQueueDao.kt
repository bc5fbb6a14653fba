package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity

/** Retry queue for pending sync work. */
@Dao
interface PendingSyncQueueDao {
    /**
     * An existing queueId is overwritten. Returns the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: PendingSyncQueueEntity): Long

    /**
     * status defaults to 'pending'. Unlike findDue, this ignores the retry time.
     */
    @Query("SELECT * FROM pending_sync_queue WHERE status = :status")
    suspend fun findByStatus(status: String = "pending"): List<PendingSyncQueueEntity>

    /** Entries due now: pending, failed or waiting, never synced or whose retry window expired. */
    @Query("SELECT * FROM pending_sync_queue WHERE (status = 'pending' OR status = 'failed' OR status = 'waiting') AND (syncTime IS NULL OR nextRetryAtMs <= :now)")
    suspend fun findDue(now: Long): List<PendingSyncQueueEntity>

    /**
     * status defaults to 'pending'. countActionable counts every status except 'done'.
     */
    @Query("SELECT COUNT(*) FROM pending_sync_queue WHERE status = :status")
    suspend fun countByStatus(status: String = "pending"): Int

    /** Number of queue entries still to send (anything not 'done'). */
    @Query("SELECT COUNT(*) FROM pending_sync_queue WHERE status != 'done'")
    suspend fun countActionable(): Int

    /**
     * status defaults to 'done'. nextRetryAtMs and lastError keep their previous values.
     */
    @Query("UPDATE pending_sync_queue SET status = :status, syncTime = :syncTime WHERE queueId = :queueId")
    suspend fun markDone(queueId: Long, syncTime: Long, status: String = "done")

    /**
     * status defaults to 'failed'. retryCount goes up by one, and findDue returns the entry again
     * once nextRetryAtMs has passed.
     */
    @Query("UPDATE pending_sync_queue SET status = :status, retryCount = retryCount + 1, syncTime = :syncTime, nextRetryAtMs = :nextRetryAtMs, lastError = :lastError WHERE queueId = :queueId")
    suspend fun markFailed(queueId: Long, syncTime: Long, nextRetryAtMs: Long, lastError: String, status: String = "failed")

    /** Marks an entry as waiting until [nextRetryAtMs]. */
    @Query("UPDATE pending_sync_queue SET status = 'waiting', syncTime = :syncTime, nextRetryAtMs = :nextRetryAtMs, lastError = :lastError WHERE queueId = :queueId")
    suspend fun markWaiting(queueId: Long, syncTime: Long, nextRetryAtMs: Long, lastError: String?)
}
