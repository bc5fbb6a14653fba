package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import co.misaro.betterpos.data.local.entities.PendingProductEntity

/**
 * Products created locally and queued for upload.
 */
@Dao
interface PendingProductDao {
    /**
     * Plain insert with the default ABORT strategy: a duplicate primary key throws instead of
     * replacing.
     */
    @Insert
    suspend fun insert(row: PendingProductEntity)

    /**
     * Oldest first, by createdAt.
     */
    @Query("SELECT * FROM pending_products_create ORDER BY createdAt")
    suspend fun all(): List<PendingProductEntity>

    @Query("SELECT * FROM pending_products_create WHERE uuid = :uuid LIMIT 1")
    suspend fun findByUuid(uuid: String): PendingProductEntity?

    /** Not-yet-uploaded rows that are due now: status 'pending', never synced or retry-due. */
    @Query("SELECT * FROM pending_products_create WHERE status = 'pending' AND (lastSyncedAt IS NULL OR nextRetryAtMs <= :now) ORDER BY createdAt")
    suspend fun findDue(now: Long): List<PendingProductEntity>

    /** Number of rows not yet uploaded (anything not 'uploaded'). */
    @Query("SELECT COUNT(*) FROM pending_products_create WHERE status != 'uploaded'")
    suspend fun countNotUploaded(): Int

    /** Lowest temp id in use, 0 when none. */
    @Query("SELECT COALESCE(MIN(temporaryId), 0) FROM pending_products_create")
    suspend fun lowestTempId(): Long

    /**
     * Matches by primary key. If no row has that key, nothing changes.
     */
    @Update
    suspend fun update(row: PendingProductEntity)

    /** A waiting (queued, not yet uploaded) product in [companyId] carrying [barcode], if any. */
    @Query(
        "SELECT * FROM pending_products_create " +
            "WHERE (status = 'pending' OR status = 'retry' OR status = 'error') " +
            "AND companyId = :companyId AND barcode IS NOT NULL AND barcode != '' AND barcode = :barcode " +
            "LIMIT 1",
    )
    /**
     * Null and empty barcodes never match, so a blank barcode never finds a waiting product. Rows
     * with status 'uploaded' are excluded.
     */
    suspend fun findWaitingByBarcode(companyId: Long, barcode: String): PendingProductEntity?

    /** The local row assigned a provisional id, if that temp id is in flight. */
    @Query("SELECT * FROM pending_products_create WHERE temporaryId = :tempId AND status != 'uploaded' LIMIT 1")
    suspend fun findByTempId(tempId: Long): PendingProductEntity?
}
