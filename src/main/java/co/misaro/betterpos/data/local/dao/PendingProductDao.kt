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
     * Oldest first, by createdAtMs.
     */
    @Query("SELECT * FROM pending_products ORDER BY createdAtMs")
    suspend fun all(): List<PendingProductEntity>

    @Query("SELECT * FROM pending_products WHERE uuid = :uuid LIMIT 1")
    suspend fun findByUuid(uuid: String): PendingProductEntity?

    /** Not-yet-uploaded rows that are due now: status 'pending' or 'failed', and retry-due. */
    @Query("SELECT * FROM pending_products WHERE (status = 'pending' OR status = 'failed') AND nextAttemptAtMs <= :now ORDER BY createdAtMs")
    suspend fun findDue(now: Long): List<PendingProductEntity>

    /** Number of rows not yet uploaded (anything not 'uploaded' or 'linked'). */
    @Query("SELECT COUNT(*) FROM pending_products WHERE status != 'uploaded' AND status != 'linked'")
    suspend fun countNotUploaded(): Int

    /** Lowest temp id in use (product or unit quantity), null when none. */
    @Query("SELECT MIN(MIN(tempProductId), MIN(tempUnitQuantityId)) FROM pending_products")
    suspend fun lowestTempId(): Long?

    /**
     * Matches by primary key. If no row has that key, nothing changes.
     */
    @Update
    suspend fun update(row: PendingProductEntity)

    /** A waiting (queued, not yet uploaded) product in [companyId] carrying [barcode], if any. */
    @Query(
        "SELECT * FROM pending_products " +
            "WHERE (status = 'pending' OR status = 'failed') " +
            "AND companyId = :companyId AND barcode IS NOT NULL AND barcode != '' AND barcode = :barcode " +
            "LIMIT 1",
    )
    /**
     * Null and empty barcodes never match, so a blank barcode never finds a waiting product. Rows
     * with status 'uploaded' or 'linked' are excluded.
     */
    suspend fun findWaitingByBarcode(companyId: Long, barcode: String): PendingProductEntity?

    /** The local row assigned a provisional product id, whatever its status. */
    @Query("SELECT * FROM pending_products WHERE tempProductId = :tempId LIMIT 1")
    suspend fun findByTempId(tempId: Long): PendingProductEntity?
}
