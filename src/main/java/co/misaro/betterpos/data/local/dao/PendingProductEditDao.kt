package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity

/** Queued edits to remote products. */
@Dao
interface PendingProductEditDao {
    /**
     * Default ABORT conflict strategy: a duplicate primary key throws.
     */
    @Insert
    suspend fun insert(row: PendingProductEditEntity)

    /**
     * Null when no edit has this uuid.
     */
    @Query("SELECT * FROM pending_product_edits WHERE uuid = :uuid LIMIT 1")
    suspend fun findByUuid(uuid: String): PendingProductEditEntity?

    /** The edit rows that are due now: not finished yet ('pending' or 'failed') and retry-due. */
    @Query("SELECT * FROM pending_product_edits WHERE (status = 'pending' OR status = 'failed') AND nextAttemptAtMs <= :now")
    suspend fun findDue(now: Long): List<PendingProductEditEntity>

    /** Edits the user might re-do: rejected/refused ones with no later uploaded edit of the product. */
    @Query(
        "SELECT * FROM pending_product_edits WHERE companyId = :companyId AND (status = 'rejected' OR status = 'refused') AND NOT EXISTS (SELECT 1 FROM pending_product_edits p2 WHERE p2.productId = pending_product_edits.productId AND p2.status = 'uploaded' AND p2.createdAtMs > pending_product_edits.createdAtMs) ORDER BY createdAtMs DESC",
    )
    /**
     * Example: an edit refused at t=1 and an edit uploaded at t=2 for the same product return
     * nothing. Results are newest first.
     */
    suspend fun findRefused(companyId: Long): List<PendingProductEditEntity>

    /**
     * Matches by primary key. A row that is not found is left untouched.
     */
    @Update
    suspend fun update(row: PendingProductEditEntity)

    /** Edits that are not uploaded yet: pending/failed alike. */
    @Query(
        "SELECT * FROM pending_product_edits WHERE companyId = :companyId AND (status = 'pending' OR status = 'failed') ORDER BY createdAtMs",
    )
    /**
     * Oldest first. Uploaded, rejected, refused and redone rows are never returned.
     */
    suspend fun findWaiting(companyId: Long): List<PendingProductEditEntity>

    /** Waiting (not yet uploaded) edits for any of the given product ids. */
    @Query(
        "SELECT * FROM pending_product_edits WHERE companyId = :companyId AND (status = 'pending' OR status = 'failed') AND productId IN (:productIds) ORDER BY createdAtMs",
    )
    /**
     * An empty productIds list returns nothing.
     */
    suspend fun findWaitingFor(companyId: Long, productIds: List<Long>): List<PendingProductEditEntity>

    /** Number of edit rows not yet uploaded ('pending' or 'failed'). */
    @Query("SELECT COUNT(*) FROM pending_product_edits WHERE status = 'pending' OR status = 'failed'")
    suspend fun countNotUploaded(): Int

    /** Mark the rejected/refused edits of [productId] redone: the product was edited again, so they leave the refused-edits notice. */
    @Query("UPDATE pending_product_edits SET status = 'redone' WHERE companyId = :companyId AND productId = :productId AND (status = 'rejected' OR status = 'refused')")
    suspend fun markRedone(companyId: Long, productId: Long): Int
}
