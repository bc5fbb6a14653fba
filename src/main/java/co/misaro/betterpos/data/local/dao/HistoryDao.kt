package co.misaro.betterpos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import co.misaro.betterpos.data.local.entities.HistoryLineEntity
import co.misaro.betterpos.data.local.entities.HistoryOrderEntity

/** Local order-history store. */
@Dao
interface HistoryDao {
    /** Run an ad-hoc SELECT returning a column of Long values. */
    @RawQuery
    suspend fun longs(query: SupportSQLiteQuery): List<Long>

    /** Run an ad-hoc SELECT returning (id, text) rows. */
    @RawQuery
    suspend fun idTexts(query: SupportSQLiteQuery): List<HistoryIdText>

    /** Run an ad-hoc SELECT returning a column of strings. */
    @RawQuery
    suspend fun strings(query: SupportSQLiteQuery): List<String>

    /** Run an ad-hoc SELECT returning a status-grouped (key, COUNT) breakdown. */
    @RawQuery
    suspend fun statusCounts(query: SupportSQLiteQuery): List<HistoryStatusCount>

    /** Insert (or replace) a batch of order header rows. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOrders(rows: List<HistoryOrderEntity>)

    /** Insert a batch of line rows. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(rows: List<HistoryLineEntity>)

    /**
     * Pair this with deleteOrders for the same ids; otherwise lines remain for orders that no
     * longer exist.
     */
    @Query("DELETE FROM history_lines WHERE order_id IN (:orderIds)")
    suspend fun deleteLinesOf(orderIds: List<Long>)

    @Query("DELETE FROM history_orders WHERE id IN (:orderIds)")
    suspend fun deleteOrders(orderIds: List<Long>)

    // Per-store isolation: drop anything belonging to another store, always company-scoped.
    @Query("DELETE FROM history_lines WHERE order_id IN (SELECT id FROM history_orders WHERE company_id = :companyId AND store_id IS NOT :storeId)")
    suspend fun deleteLinesOfOtherStores(companyId: Long, storeId: Long)
    /**
     * Run deleteLinesOfOtherStores first, because it finds lines through these order rows. IS NOT
     * treats NULL as a value, so orders with a null storeId are removed too. Returns the number of
     * orders deleted.
     */
    @Query("DELETE FROM history_orders WHERE company_id = :companyId AND store_id IS NOT :storeId")
    suspend fun deleteOtherStores(companyId: Long, storeId: Long): Int

    /**
     * IS also matches NULL, so passing a null storeId returns orders that have no store.
     */
    @Query("SELECT id FROM history_orders WHERE company_id = :companyId AND store_id IS :storeId")
    suspend fun orderIds(companyId: Long, storeId: Long?): List<Long>

    /**
     * Null both when no row matches and when the matching row has no document.
     */
    @Query("SELECT doc FROM history_orders WHERE id = :id AND company_id = :companyId AND store_id IS :storeId")
    suspend fun document(id: Long, companyId: Long, storeId: Long?): String?

    @Query("SELECT id AS id, doc AS text FROM history_orders WHERE company_id = :companyId AND id IN (:ids) AND doc IS NOT NULL")
    suspend fun documentsOf(companyId: Long, ids: List<Long>): List<HistoryIdText>

    /**
     * created_at is compared as text, so `from` must use the stored date format for the cutoff to
     * be chronological. Lines have no date of their own: they go with their orders' created_at, so
     * run this before pruneOrdersBefore.
     */
    @Query("DELETE FROM history_lines WHERE company_id = :companyId AND order_id IN (SELECT id FROM history_orders WHERE company_id = :companyId AND created_at < :from)")
    suspend fun pruneLinesBefore(companyId: Long, from: String)
    /**
     * Returns how many order rows were removed.
     */
    @Query("DELETE FROM history_orders WHERE company_id = :companyId AND created_at < :from")
    suspend fun pruneOrdersBefore(companyId: Long, from: String): Int

    @Query("SELECT COUNT(*) FROM history_orders WHERE company_id = :companyId")
    suspend fun count(companyId: Long): Int

    @Query("SELECT COUNT(*) FROM history_lines WHERE company_id = :companyId")
    suspend fun lineCount(companyId: Long): Int
}
