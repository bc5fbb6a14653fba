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
    @Query("SELECT * FROM pending_products_edit WHERE uuid = :uuid LIMIT 1")
    suspend fun findByUuid(uuid: String): PendingProductEditEntity?

    /** The edit rows that are due now: not finished yet and never tried or retry-due. */
    @Query("SELECT * FROM pending_products_edit WHERE status != 'done' AND (status != 'retry' OR nextRetryAtMs <= :now)")
    suspend fun findDue(now: Long): List<PendingProductEditEntity>

    /** Edits the user might re-do: done/refused ones with no later successful edit of the product. */
    @Query(
        "SELECT * FROM pending_products_edit WHERE companyId = :companyId AND (status = 'done' OR status = 'refused') AND NOT EXISTS (SELECT 1 FROM pending_products_edit p2 WHERE p2.productId = pending_products_edit.productId AND p2.status = 'done' AND p2.createdAtMs > pending_products_edit.createdAtMs) ORDER BY id DESC",
    )
    /**
     * Example: an edit refused at t=1 and an edit done at t=2 for the same product return only the
     * t=2 row. Results are newest id first.
     */
    suspend fun findRefused(companyId: Long): List<PendingProductEditEntity>

    /**
     * Matches by primary key. A row that is not found is left untouched.
     */
    @Update
    suspend fun update(row: PendingProductEditEntity)

    /** Edits that are not done yet: pending/retry/error alike. */
    @Query(
        "SELECT * FROM pending_products_edit WHERE companyId = :companyId AND (status = 'pending' OR status = 'retry' OR status = 'error') ORDER BY id",
    )
    /**
     * Ordered by ascending id. 'done' and 'refused' rows are never returned.
     */
    suspend fun findWaiting(companyId: Long): List<PendingProductEditEntity>

    /** Waiting (not yet uploaded) edits for any of the given product ids. */
    @Query(
        "SELECT * FROM pending_products_edit WHERE companyId = :companyId AND (status = 'pending' OR status = 'retry' OR status = 'error') AND productId IN (:productIds) ORDER BY id",
    )
    /**
     * An empty productIds list returns nothing.
     */
    suspend fun findWaitingFor(companyId: Long, productIds: List<Long>): List<PendingProductEditEntity>

    /** Number of edit rows not yet uploaded (anything not 'done'). */
    @Query("SELECT COUNT(*) FROM pending_products_edit WHERE status != 'done'")
    suspend fun countNotUploaded(): Int

    /** Re-open a done/refused edit for [productId] so "redo" can edit that product again. */
    @Query("UPDATE pending_products_edit SET status = 'pending' WHERE companyId = :companyId AND productId = :productId AND (status = 'done' OR status = 'refused')")
    suspend fun markRedone(companyId: Long, productId: Long): Int
}
