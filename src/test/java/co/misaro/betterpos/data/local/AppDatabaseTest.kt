package co.misaro.betterpos.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.data.local.entities.CachedImageEntity
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AppDatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun getInstanceOpensTheDatabase() = runBlocking {
        // The database the Application itself exposes, not one built by the test.
        val db = (context as BetterPosApplication).database
        db.syncHistoryDao().upsert(SyncHistoryEntity("catalog", "v1", 1L))
        // The committed CachedImageDao_Impl reads and writes the table Room created from the entity.
        db.cachedImageDao().upsert(CachedImageEntity("/storage/a.png", "/files/a.png", "2026-01-01"))

        assertEquals("v1", db.syncHistoryDao().find("catalog")?.lastSyncAt)
        assertEquals("/files/a.png", db.cachedImageDao().findByPath("/storage/a.png")?.localFile)
    }

    /**
     * A version-6 database (today's tables less what MIGRATION_6_7..14_15 add) is upgraded; Room
     * checks every table against its entity on open, and each migrated table must equal the one
     * Room creates from the entity.
     */
    @Test
    fun migrationsFrom6BuildWhatTheEntitiesDeclare() {
        // Built from today's entities. Its sqlite_master rows are the reference schema and the
        // source of the version-6 DDL.
        val fresh = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val freshDb = fresh.openHelper.writableDatabase

        val file = context.getDatabasePath("v6.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v6 ->
            freshDb.query("SELECT tbl_name, name, sql FROM sqlite_master WHERE sql IS NOT NULL AND tbl_name NOT IN ('room_master_table', 'android_metadata') AND name NOT LIKE 'sqlite_%'").use { c ->
                while (c.moveToNext()) {
                    // Tables and the index that the migrations create are left out, so the
                    // migrations themselves must create them.
                    if (c.getString(0) in CREATED || c.getString(1) in ADDED_INDICES) continue
                    var sql = c.getString(2)
                    // Drops each added column's definition up to the next comma or closing
                    // parenthesis, e.g. the ", `mrp` ..." part of the product_unit_quantities DDL.
                    ADDED_COLUMNS[c.getString(0)].orEmpty().forEach { sql = sql.replace(Regex(", `$it` [^,)]*"), "") }
                    v6.execSQL(sql)
                }
            }
            // user_version 6 makes Room run MIGRATION_6_7 through MIGRATION_14_15 in order when
            // the file is opened.
            v6.version = 6
        }

        val migrated = Room.databaseBuilder(context, AppDatabase::class.java, file.path)
            .addMigrations(
                AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9,
                AppDatabase.MIGRATION_9_10, AppDatabase.MIGRATION_10_11, AppDatabase.MIGRATION_11_12,
                AppDatabase.MIGRATION_12_13, AppDatabase.MIGRATION_13_14, AppDatabase.MIGRATION_14_15,
            )
            .build()
        val migratedDb = migrated.openHelper.writableDatabase

        for (table in CREATED + ADDED_COLUMNS.keys) {
            assertEquals(table, shape(freshDb, table), shape(migratedDb, table))
        }
        // The migrations also leave a sync_history row for catalog_refill whose lastSyncAt reads
        // "15".
        assertEquals("15", migratedDb.query("SELECT lastSyncAt FROM sync_history WHERE resource = 'catalog_refill'")
            .use { it.moveToFirst(); it.getString(0) })
        migrated.close()
        fresh.close()
    }

    /** Columns (name, type, not null, key position), indices (name, unique, columns) and foreign keys. */
    private fun shape(db: SupportSQLiteDatabase, table: String): List<String> {
        // Each row becomes its chosen columns joined by "|", with SQL NULL as an empty string.
        fun rows(sql: String, vararg cols: String) = db.query(sql).use { c ->
            buildList { while (c.moveToNext()) add(cols.joinToString("|") { c.getString(c.getColumnIndexOrThrow(it)) ?: "" }) }
        }
        // Columns are sorted, so the check ignores column order, which differs when ALTER TABLE
        // appends added columns last.
        val columns = rows("PRAGMA table_info(`$table`)", "name", "type", "notnull", "pk").sorted()
        // Origin "c" keeps only indices made by CREATE INDEX, leaving out SQLite's automatic ones
        // for primary keys and unique constraints. Each kept entry then gets its column names
        // appended.
        val indices = rows("PRAGMA index_list(`$table`)", "name", "unique", "origin").filter { it.endsWith("|c") }.sorted()
            .map { index -> index + rows("PRAGMA index_info(`${index.substringBefore('|')}`)", "name") }
        val keys = rows("PRAGMA foreign_key_list(`$table`)", "table", "from", "to", "on_delete").sorted()
        return columns + indices + keys
    }

    private companion object {
        val CREATED = listOf(
            "product_unit_quantity_barcode_aliases", "pending_products", "pending_product_edits",
            "product_alt_barcodes", "history_orders", "history_lines",
        )
        /**
         * Columns the migrations add to tables that already existed at version 6. These tables are
         * compared too.
         */
        val ADDED_COLUMNS = mapOf(
            "pending_sync_queue" to listOf("nextRetryAtMs", "lastError"),
            "sales" to listOf("registerId"),
            "products" to listOf("type", "isPreloaded", "searchable"),
            "product_unit_quantities" to listOf("isManualWeight", "mrp"),
        )
        val ADDED_INDICES = setOf("index_pending_sync_queue_status_nextRetryAtMs")
    }
}
