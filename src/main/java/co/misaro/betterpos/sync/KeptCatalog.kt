package co.misaro.betterpos.sync

/**
 * Which sync data is kept offline across a session clear and which is per-session state.
 */
object KeptCatalog {

  /** The catalog/order data tables kept across a session clear. */
  val TABLES: Set<String> = setOf(
    "products", "product_unit_quantities", "product_unit_quantity_barcode_aliases",
    "product_alt_barcodes", "categories", "taxes", "tax_groups", "units",
    "cached_images", "history_orders", "history_lines",
  )

  // Response-cache sync-cursor row ids.
  const val REFRESH_ROW = "catalog_refresh_pending"
  const val DOWNLOAD_ROW = "catalog_download"
  const val REFILL_ROW = "catalog_refill"
  const val REFILL_DOWNLOAD_ROW = "catalog_refill_download"
  const val HISTORY_ROW = "history"
  const val HISTORY_DOWNLOAD_ROW = "history_download"
  const val HISTORY_REFILL_ROW = "history_refill"
  // History recency row id.
  const val HISTORY_ACCESS_ROW = "history_access"

  /** Sync bookkeeping rows preserved across a session clear. */
  val SYNC_ROWS: Set<String> = setOf(
    "catalog", DOWNLOAD_ROW, REFILL_ROW, REFILL_DOWNLOAD_ROW,
    HISTORY_ROW, HISTORY_DOWNLOAD_ROW, HISTORY_REFILL_ROW,
  )

  /**
   * Room and Android bookkeeping tables, excluded from clearing.
   */
  private val HOUSEKEEPING = setOf("room_master_table", "android_metadata")

  /**
   * The tables to clear at session change, derived from the live schema: everything EXCEPT
   * [TABLES], Room housekeeping, `sync_history` and SQLite internals.
   */
  fun tablesToClear(all: List<String>): List<String> = all.filter {
    // sync_history also survives a clear, though it is not in TABLES.
    it !in TABLES && it !in HOUSEKEEPING && it != "sync_history" && !it.startsWith("sqlite_")
  }

  /** The owner a kept row is tagged with, `companyId:storeId`. */
  fun ownerTag(companyId: Long, storeId: Long?): String = "$companyId:${storeId ?: ""}"

  /**
   * Whether a kept row's [owner] does not match the live [companyId]/[storeId]. An unparseable
   * owner is treated as stale; a missing store on either side matches any store of the same
   * company.
   */
  fun belongsElsewhere(owner: String, companyId: Long?, storeId: Long?): Boolean {
    // "12:5" gives company 12, store 5. "12:" leaves the store null, matching any store of company
    // 12. "x:5" counts as stale.
    val ownerCompany = owner.substringBefore(':').toLongOrNull() ?: return true
    val ownerStore = owner.substringAfter(':', "").toLongOrNull()
    // A null live company never matches, so every owner counts as elsewhere.
    val sameCompany = companyId != null && ownerCompany == companyId
    val belongs = sameCompany && (ownerStore == null || storeId == null || ownerStore == storeId)
    return !belongs
  }
}
