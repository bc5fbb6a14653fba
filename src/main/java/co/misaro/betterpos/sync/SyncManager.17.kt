package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import org.json.JSONArray
import org.json.JSONObject

class SyncManager(
  private val db: AppDatabase
) {
  companion object

  private suspend fun applyEditToRows(
    companyId: Long,
    productId: Long,
    unitQuantityId: Long?,
    changes: OfflineProducts.EditChanges
  ) {
    val product = db.productDao().findById(productId, companyId)
    if (product != null) {
      db.productDao().upsertAll(
        listOf(
          product.copy(
            name = changes.name ?: product.name,
            barcode = changes.barcode ?: product.barcode,
            categoryId = changes.categoryId ?: product.categoryId,
            // The tax group from the edit, including a null one, is only
            // applied when the edit changed the category.
            taxGroupId = if (changes.categoryId != null) changes.taxGroupId else product.taxGroupId,
            taxType = changes.taxType ?: product.taxType
          )
        )
      )
    }

    // Without a unit id, only the product row is updated.
    val unitId = unitQuantityId ?: return
    val unit = db.productUnitQuantityDao().findByIds(listOf(unitId), companyId).firstOrNull() ?: return

    // The stock change is added to the stored quantity, so every re-application of the same edit
    // adds it again. Rounding turns 0.1 + 0.2 = 0.30000000000000004 into 0.3. The mrp comes from
    // the edit only when mrpChanged is set, so a null mrp can clear the value.
    db.productUnitQuantityDao().upsertAll(
      listOf(
        unit.copy(
          salePrice = changes.prices?.salePrice ?: unit.salePrice,
          salePriceGross = changes.prices?.gross ?: unit.salePriceGross,
          salePriceNet = changes.prices?.net ?: unit.salePriceNet,
          salePriceTax = changes.prices?.tax ?: unit.salePriceTax,
          // Rounded to five decimal places.
          quantity = Math.round((unit.quantity + changes.stockChange) * 100000.0) / 100000.0,
          mrp = if (changes.mrpChanged) changes.mrp else unit.mrp
        )
      )
    )

    // A null alias list leaves the unit's aliases untouched. An empty list deletes them all,
    // because the delete runs and nothing is inserted after it.
    val aliases = changes.aliases ?: return
    db.productUnitQuantityBarcodeAliasDao().deleteByUnitQuantityId(unit.id)
    if (aliases.isNotEmpty()) {
      db.productUnitQuantityBarcodeAliasDao().upsertAll(
        aliases.map { barcode ->
          ProductUnitQuantityBarcodeAliasEntity(
            companyId = companyId,
            productId = productId,
            productUnitQuantityId = unit.id,
            barcode = barcode
          )
        }
      )
    }
  }


  /**
   * Re-applies the waiting pending edits of the given products onto their
   * local rows. Edits whose changes can't be parsed are skipped.
   */
  private suspend fun reapplyPendingEdits(companyId: Long, productIds: List<Long>) {
    // Each lookup gets at most 500 distinct product ids.
    for (ids in productIds.distinct().chunked(500)) {
      val edits = db.pendingProductEditDao().findWaitingFor(companyId, ids)
      for (edit in edits) {
        // A missing price field makes getDouble throw, which drops the whole edit, not only its
        // prices.
        val changes = runCatching { editChangesFrom(edit.changes) }.getOrNull() ?: continue
        applyEditToRows(companyId, edit.productId, edit.unitQuantityId, changes)
      }
    }
  }


  /**
   * Nulls are written as JSONObject.NULL so that editChangesFrom reads them back as null.
   */
  private fun editChangesJson(c: OfflineProducts.EditChanges): JSONObject = JSONObject()
    .put("name", c.name ?: JSONObject.NULL)
    .put("barcode", c.barcode ?: JSONObject.NULL)
    .put("previous_barcode", c.previousBarcode ?: JSONObject.NULL)
    .put("category_id", c.categoryId ?: JSONObject.NULL)
    .put("tax_group_id", c.taxGroupId ?: JSONObject.NULL)
    .put("tax_type", c.taxType ?: JSONObject.NULL)
    .put(
      "prices",
      c.prices?.let {
        JSONObject()
          .put("sale_price", it.salePrice)
          .put("gross", it.gross)
          .put("net", it.net)
          .put("tax", it.tax)
      } ?: JSONObject.NULL
    )
    .put("mrp_changed", c.mrpChanged)
    .put("mrp", c.mrp ?: JSONObject.NULL)
    .put("stock_change", c.stockChange)
    .put("aliases", c.aliases?.let { JSONArray(it) } ?: JSONObject.NULL)


  /**
   * A missing stock_change reads as 0.0, and missing aliases read as null, so both leave the row
   * as it is.
   */
  private fun editChangesFrom(json: String): OfflineProducts.EditChanges {
    val o = JSONObject(json)
    // isNull is also true for a missing key, so absent keys read as null, that is, unchanged.
    fun str(key: String): String? = if (o.isNull(key)) null else o.optString(key)
    fun lng(key: String): Long? = if (o.isNull(key)) null else o.optLong(key)
    val p = o.optJSONObject("prices")
    return OfflineProducts.EditChanges(
      name = str("name"),
      barcode = str("barcode"),
      previousBarcode = str("previous_barcode"),
      categoryId = lng("category_id"),
      taxGroupId = lng("tax_group_id"),
      taxType = str("tax_type"),
      prices = p?.let {
        OfflineProducts.Prices(
          salePrice = it.getDouble("sale_price"),
          gross = it.getDouble("gross"),
          net = it.getDouble("net"),
          tax = it.getDouble("tax")
        )
      },
      mrpChanged = o.optBoolean("mrp_changed", false),
      mrp = if (o.isNull("mrp")) null else o.optDouble("mrp"),
      stockChange = o.optDouble("stock_change", 0.0),
      aliases = o.optJSONArray("aliases")?.let { arr ->
        (0 until arr.length()).map { arr.getString(it) }
      }
    )
  }
}
