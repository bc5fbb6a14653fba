/*
 * Defines the single Room database, encrypted with SQLCipher, and controls how it is opened.
 * getInstance builds it at most once per process using double-checked locking. build loads the
 * SQLCipher native libraries, gets a 32-byte key from getOrCreatePassphrase and passes it to Room
 * through SupportFactory. Version 15 is reached from any version 6 or later by running the
 * hand-written migrations in order, while files at versions 1 to 5 are wiped and recreated. The
 * key is generated once and persisted, and every later open must present those same bytes.
 */
package co.misaro.betterpos.data.local

import android.content.Context
import android.util.Base64
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import co.misaro.betterpos.data.local.dao.CachedImageDao
import co.misaro.betterpos.data.local.dao.CachedImageDao_Impl
import co.misaro.betterpos.data.local.dao.CategoryDao
import co.misaro.betterpos.data.local.dao.CustomerDao
import co.misaro.betterpos.data.local.dao.HistoryDao
import co.misaro.betterpos.data.local.dao.PendingProductDao
import co.misaro.betterpos.data.local.dao.PendingProductEditDao
import co.misaro.betterpos.data.local.dao.PendingSyncQueueDao
import co.misaro.betterpos.data.local.dao.ProductAltBarcodeDao
import co.misaro.betterpos.data.local.dao.ProductDao
import co.misaro.betterpos.data.local.dao.ProductUnitQuantityBarcodeAliasDao
import co.misaro.betterpos.data.local.dao.ProductUnitQuantityDao
import co.misaro.betterpos.data.local.dao.SaleDao
import co.misaro.betterpos.data.local.dao.SaleItemDao
import co.misaro.betterpos.data.local.dao.StoreSettingDao
import co.misaro.betterpos.data.local.dao.SupplierDao
import co.misaro.betterpos.data.local.dao.SyncHistoryDao
import co.misaro.betterpos.data.local.dao.TaxDao
import co.misaro.betterpos.data.local.dao.TaxGroupDao
import co.misaro.betterpos.data.local.dao.UnitDao
import co.misaro.betterpos.data.local.dao.UserDao
import co.misaro.betterpos.data.local.entities.CachedImageEntity
import co.misaro.betterpos.data.local.entities.CategoryEntity
import co.misaro.betterpos.data.local.entities.CustomerEntity
import co.misaro.betterpos.data.local.entities.HistoryLineEntity
import co.misaro.betterpos.data.local.entities.HistoryOrderEntity
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.local.entities.PendingProductEntity
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity
import co.misaro.betterpos.data.local.entities.ProductAltBarcodeEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.local.entities.SaleEntity
import co.misaro.betterpos.data.local.entities.SaleItemEntity
import co.misaro.betterpos.data.local.entities.StoreSettingEntity
import co.misaro.betterpos.data.local.entities.SupplierEntity
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.local.entities.TaxEntity
import co.misaro.betterpos.data.local.entities.TaxGroupEntity
import co.misaro.betterpos.data.local.entities.UnitEntity
import co.misaro.betterpos.data.local.entities.UserEntity
import java.security.SecureRandom
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Room checks on open that each migrated table matches these entities. With exportSchema false no
 * schema file is written, so the migrations below are the only record of how each table was built.
 */
@Database(
    entities = [
        SaleEntity::class,
        SaleItemEntity::class,
        PendingSyncQueueEntity::class,
        ProductEntity::class,
        ProductUnitQuantityEntity::class,
        ProductUnitQuantityBarcodeAliasEntity::class,
        ProductAltBarcodeEntity::class,
        PendingProductEntity::class,
        PendingProductEditEntity::class,
        UserEntity::class,
        StoreSettingEntity::class,
        SyncHistoryEntity::class,
        TaxEntity::class,
        TaxGroupEntity::class,
        CustomerEntity::class,
        HistoryOrderEntity::class,
        HistoryLineEntity::class,
        CategoryEntity::class,
        UnitEntity::class,
        SupplierEntity::class,
        CachedImageEntity::class
    ],
    version = 15,
    exportSchema = false
)
/**
 * Room generates the concrete subclass and every abstract DAO getter; callers reach the DAOs
 * through the instance returned by getInstance.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun saleDao(): SaleDao
    abstract fun saleItemDao(): SaleItemDao
    abstract fun pendingSyncQueueDao(): PendingSyncQueueDao
    abstract fun productDao(): ProductDao
    abstract fun productUnitQuantityDao(): ProductUnitQuantityDao
    abstract fun productUnitQuantityBarcodeAliasDao(): ProductUnitQuantityBarcodeAliasDao
    abstract fun productAltBarcodeDao(): ProductAltBarcodeDao
    abstract fun pendingProductDao(): PendingProductDao
    abstract fun pendingProductEditDao(): PendingProductEditDao
    abstract fun userDao(): UserDao
    abstract fun storeSettingDao(): StoreSettingDao
    abstract fun syncHistoryDao(): SyncHistoryDao
    abstract fun taxDao(): TaxDao
    abstract fun taxGroupDao(): TaxGroupDao
    abstract fun customerDao(): CustomerDao
    abstract fun historyDao(): HistoryDao
    abstract fun categoryDao(): CategoryDao
    abstract fun unitDao(): UnitDao
    abstract fun supplierDao(): SupplierDao
    // The committed CachedImageDao_Impl is this DAO's implementation, so Room generates none.
    fun cachedImageDao(): CachedImageDao = CachedImageDao_Impl(this)

    companion object {
        // @Volatile makes a write done inside the lock visible to the unlocked first read in
        // getInstance on other threads.
        @Volatile private var instance: AppDatabase? = null

        // Separate from the crash handler's preferences file. If the stored key entry is lost or
        // altered, the existing encrypted database file can no longer be opened with the new key.
        private const val PREFS_NAME = "betterpos_db_prefs"
        private const val KEY_DB_PASSPHRASE = "db_passphrase"

        // The fast path returns the cached instance without locking. The second null check inside
        // synchronized stops two threads that both saw null from building two databases.
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the process-wide singleton from holding an Activity
                // alive.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        // Reached only under the lock in getInstance, so it runs at most once per process while
        // instance stays set.
        private fun build(context: Context): AppDatabase {
            // SQLCipher's native libraries must be loaded before any of its databases is opened.
            SQLiteDatabase.loadLibs(context)
            val passphrase = getOrCreatePassphrase(context)
            // Lets Room open the file through SQLCipher, keyed with the raw passphrase bytes.
            val factory = SupportFactory(passphrase)

            // The file name must stay the same across releases, or an empty database is created
            // instead of the existing one being opened. Room chains the listed steps, so a file at
            // version 9 runs MIGRATION_9_10 through MIGRATION_14_15, six steps, in order. A file
            // at version 6 or later with any step missing fails to open.
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "betterpos.db"
            )
                .openHelperFactory(factory)
                .addMigrations(MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15)
                // Only databases from versions 1 to 5 may be wiped instead of migrated.
                .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5)
                .build()
        }

        /**
         * Returns a stable 32-byte passphrase used to key the SQLCipher DB.
         * First call generates a random passphrase and stores it as Base64 in a
         * plain SharedPreferences. Subsequent calls return the same passphrase.
         */
        private fun getOrCreatePassphrase(context: Context): ByteArray {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_DB_PASSPHRASE, null)
            // A stored value may already encrypt the database file, so it is decoded and returned
            // unchanged rather than regenerated.
            if (existing != null) {
                return Base64.decode(existing, Base64.NO_WRAP)
            }
            // A new key is made only when none is stored, for example on a first launch.
            val passphrase = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // commit() writes to disk before the passphrase is used, so a process killed right
            // after the database is created still finds the same key on the next launch.
            prefs.edit()
                .putString(KEY_DB_PASSPHRASE, Base64.encodeToString(passphrase, Base64.NO_WRAP))
                .commit()
            return passphrase
        }

        /**
         * v6 → v7:
         *  - Add retry backoff fields (nextRetryAtMs, lastError) to pending_sync_queue.
         *  - Add registerId to sales.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // Room runs each migration step while upgrading the file. If a statement throws, the
            // step fails and the database does not open at version 7.
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite refuses ADD COLUMN for a NOT NULL column without a default. With this
                // one, every existing queue row gets nextRetryAtMs 0.
                db.execSQL(
                    "ALTER TABLE pending_sync_queue " +
                        "ADD COLUMN nextRetryAtMs INTEGER NOT NULL DEFAULT 0"
                )
                // Nullable, so existing queue rows get NULL.
                db.execSQL(
                    "ALTER TABLE pending_sync_queue " +
                        "ADD COLUMN lastError TEXT"
                )
                // Nullable, so sales recorded before version 7 have no registerId.
                db.execSQL(
                    "ALTER TABLE sales ADD COLUMN registerId INTEGER"
                )
                // Column order matters: the index serves filters on status, optionally with a
                // range or ordering on nextRetryAtMs. Its name follows Room's
                // index_<table>_<columns> pattern, which schema validation compares against the
                // entity.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_pending_sync_queue_status_nextRetryAtMs " +
                        "ON pending_sync_queue(status, nextRetryAtMs)"
                )
            }
        }

        /** v7 → v8: add `type` column to products. */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable text, so existing products get NULL.
                db.execSQL(
                    "ALTER TABLE products ADD COLUMN type TEXT"
                )
            }
        }

        /** v8 → v9: add `isPreloaded` to products. */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing products get 0 after the upgrade.
                db.execSQL(
                    "ALTER TABLE products ADD COLUMN isPreloaded INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** v9 → v10: add `isManualWeight` to product_unit_quantities. */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Same NOT NULL DEFAULT 0 pattern, so every existing unit quantity row gets 0.
                db.execSQL(
                    "ALTER TABLE product_unit_quantities " +
                        "ADD COLUMN isManualWeight INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** v10 → v11: add `mrp` to product_unit_quantities. */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Stays nullable, so existing unit quantity rows have no mrp value.
                db.execSQL(
                    "ALTER TABLE product_unit_quantities " +
                        "ADD COLUMN mrp REAL DEFAULT NULL"
                )
            }
        }

        /** v11 → v12: add `product_unit_quantity_barcode_aliases`. */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS product_unit_quantity_barcode_aliases ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "companyId INTEGER NOT NULL, "
                        + "productId INTEGER NOT NULL, "
                        + "unitQuantityId INTEGER NOT NULL, "
                        + "barcode TEXT NOT NULL"
                        + ")"
                )
                // Each of the four single-column indexes lets lookups by that column avoid a full
                // table scan. Their names must match the entity's declared indexes for Room's
                // validation.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                        + "index_product_unit_quantity_barcode_aliases_unitQuantityId "
                        + "ON product_unit_quantity_barcode_aliases(unitQuantityId)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                        + "index_product_unit_quantity_barcode_aliases_productId "
                        + "ON product_unit_quantity_barcode_aliases(productId)"
                )
                // Barcode index, so finding aliases for a given barcode does not scan the table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                        + "index_product_unit_quantity_barcode_aliases_barcode "
                        + "ON product_unit_quantity_barcode_aliases(barcode)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS "
                        + "index_product_unit_quantity_barcode_aliases_companyId "
                        + "ON product_unit_quantity_barcode_aliases(companyId)"
                )
            }
        }

        /** v12 → v13: add pending_products staging table. */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key is TEXT with no auto-generation, so each insert must supply its
                // own uuid. The server id columns are nullable, so a row can be stored before they
                // are known. Backtick quoting mirrors Room's own DDL.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_products` ("
                        + "`uuid` TEXT NOT NULL, "
                        + "`companyId` INTEGER NOT NULL, "
                        + "`tempProductId` INTEGER NOT NULL, "
                        + "`tempUnitQuantityId` INTEGER NOT NULL, "
                        + "`name` TEXT NOT NULL, "
                        + "`barcode` TEXT, "
                        + "`payload` TEXT NOT NULL, "
                        + "`product` TEXT NOT NULL, "
                        + "`status` TEXT NOT NULL, "
                        + "`attempts` INTEGER NOT NULL, "
                        + "`nextAttemptAtMs` INTEGER NOT NULL, "
                        + "`lastError` TEXT, "
                        + "`serverProductId` INTEGER, "
                        + "`serverUnitQuantityId` INTEGER, "
                        + "`serverUnitId` INTEGER, "
                        + "`createdAtMs` INTEGER NOT NULL, "
                        + "PRIMARY KEY(`uuid`)"
                        + ")"
                )
                // Indexes on companyId and the two temporary ids, named in Room's pattern so the
                // table matches the entity exactly.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_products_companyId` ON `pending_products` (`companyId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_products_tempProductId` ON `pending_products` (`tempProductId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_products_tempUnitQuantityId` ON `pending_products` (`tempUnitQuantityId`)")
            }
        }

        /** v13 → v14: add pending_product_edits staging table. */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Same staging layout as pending_products, keyed by a supplied uuid.
                // unitQuantityId is nullable, so an edit row need not name a unit quantity.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_product_edits` ("
                        + "`uuid` TEXT NOT NULL, "
                        + "`companyId` INTEGER NOT NULL, "
                        + "`productId` INTEGER NOT NULL, "
                        + "`unitQuantityId` INTEGER, "
                        + "`name` TEXT NOT NULL, "
                        + "`payload` TEXT NOT NULL, "
                        + "`changes` TEXT NOT NULL, "
                        + "`status` TEXT NOT NULL, "
                        + "`attempts` INTEGER NOT NULL, "
                        + "`nextAttemptAtMs` INTEGER NOT NULL, "
                        + "`lastError` TEXT, "
                        + "`createdAtMs` INTEGER NOT NULL, "
                        + "PRIMARY KEY(`uuid`)"
                        + ")"
                )
                // Indexes let rows be found by company or by product without a table scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_product_edits_companyId` ON `pending_product_edits` (`companyId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_product_edits_productId` ON `pending_product_edits` (`productId`)")
            }
        }

        /** v14 → v15: history mirror tables + product search flag + alt-barcode table. */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT 1 makes every existing product searchable immediately after the upgrade.
                db.execSQL("ALTER TABLE `products` ADD COLUMN `searchable` INTEGER NOT NULL DEFAULT 1")

                // The composite primary key allows many alternate barcodes per product but never
                // the same barcode twice for one product. The same barcode may still belong to
                // different products.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `product_alt_barcodes` ("
                        + "`productId` INTEGER NOT NULL, "
                        + "`companyId` INTEGER NOT NULL, "
                        + "`barcode` TEXT NOT NULL, "
                        + "PRIMARY KEY(`productId`, `barcode`)"
                        + ")"
                )
                // The primary key index leads with productId, so it cannot serve lookups by
                // barcode within a company. This index, led by companyId then barcode, does.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_alt_barcodes_companyId_barcode` ON `product_alt_barcodes` (`companyId`, `barcode`)")

                // Uses snake_case column names, unlike the camelCase tables above. id is a plain
                // INTEGER primary key without AUTOINCREMENT, so rows carry whatever id the
                // inserter supplies.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `history_orders` ("
                        + "`id` INTEGER NOT NULL, "
                        + "`company_id` INTEGER NOT NULL, "
                        + "`store_id` INTEGER, "
                        + "`code_lc` TEXT NOT NULL, "
                        + "`title_lc` TEXT, "
                        + "`created_at` TEXT NOT NULL, "
                        + "`payment_status` TEXT NOT NULL, "
                        + "`total` REAL NOT NULL, "
                        + "`register_id` INTEGER, "
                        + "`author_id` INTEGER, "
                        + "`customer_id` INTEGER, "
                        + "`customer_text` TEXT NOT NULL, "
                        + "`cashier_text` TEXT NOT NULL, "
                        + "`payments` TEXT NOT NULL, "
                        + "`quick_sale` INTEGER NOT NULL, "
                        + "`qs_bill_lc` TEXT, "
                        + "`updated_at` TEXT NOT NULL, "
                        + "`doc` TEXT NOT NULL, "
                        + "PRIMARY KEY(`id`)"
                        + ")"
                )
                // By the leftmost-prefix rule, this serves filters on company_id plus
                // payment_status, returned in created_at then id order without a separate sort.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_orders_company_id_payment_status_created_at_id` ON `history_orders` (`company_id`, `payment_status`, `created_at`, `id`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_orders_company_id_code_lc` ON `history_orders` (`company_id`, `code_lc`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_orders_company_id_customer_id` ON `history_orders` (`company_id`, `customer_id`)")
                // Serves company date-range queries with no payment_status condition. The index
                // above cannot do this because payment_status sits between company_id and
                // created_at.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_orders_company_id_created_at` ON `history_orders` (`company_id`, `created_at`)")

                // Each line points at its order through order_id. ON DELETE CASCADE removes an
                // order's lines when the order row is deleted, provided SQLite foreign key
                // enforcement is on for the connection.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `history_lines` ("
                        + "`id` INTEGER NOT NULL, "
                        + "`order_id` INTEGER NOT NULL, "
                        + "`company_id` INTEGER NOT NULL, "
                        + "`product_id` INTEGER, "
                        + "`unit_quantity_id` INTEGER, "
                        + "`base_unit_source_id` INTEGER, "
                        + "`unit_id` INTEGER, "
                        + "`name_lc` TEXT NOT NULL, "
                        + "`unit_name` TEXT, "
                        + "`quantity` REAL NOT NULL, "
                        + "`total_price` REAL NOT NULL, "
                        + "PRIMARY KEY(`id`), "
                        + "FOREIGN KEY(`order_id`) REFERENCES `history_orders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE "
                        + ")"
                )
                // Serves per-company lookups by product_id that yield order ids straight from the
                // index.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_lines_company_id_product_id_order_id` ON `history_lines` (`company_id`, `product_id`, `order_id`)")
                // Indexing the child key lets cascades and per-order line reads find lines without
                // scanning history_lines.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_lines_order_id` ON `history_lines` (`order_id`)")

                // Seed the catalog_refill sync point.
                db.execSQL(
                    "INSERT OR REPLACE INTO `sync_history` (`resource`, `lastSyncAt`, `lastSyncEpoch`) " +
                        "VALUES ('catalog_refill', '15', 0)"
                )
            }
        }
    }
}
