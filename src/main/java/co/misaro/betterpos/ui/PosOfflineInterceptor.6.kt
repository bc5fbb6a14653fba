package co.misaro.betterpos.ui

import android.content.Context
import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.dao.ProductUnitQuantityDao
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(
    context: Context,
) {
    private val db = AppDatabase.get(context)

    // Paths answered from the local database. Anything not matched falls through
    // to the network.
    private val unitQuantitiesPath: Regex
    private val taxGroupPath: Regex

    private class Answer(val status: Int, val body: Any)

    // Records each non-zero id that is not yet in the map, with its rank and label.
    private fun claimIds(map: LinkedHashMap<Long, Pair<Int, String>>, ids: List<Long>, label: String, rank: Int) {
        for (id in ids) {
            // Id 0 is skipped. The first claim of an id wins, so later calls never change its rank
            // or label. Insertion order is kept.
            if (id != 0L && id !in map) map[id] = rank to label
        }
    }

    /**
     * True once the map holds at least perPage ids.
     */
    private fun LinkedHashMap<Long, Pair<Int, String>>.enoughFound(perPage: Int): Boolean = size >= perPage

    // Visible ids for the given products, fetched up to four times the page size.
    private suspend fun ProductUnitQuantityDao.sizesOf(
        companyId: Long,
        productIds: List<Long>,
        perPage: Int,
    ): List<Long> = if (productIds.isEmpty()) {
        emptyList()
    } else {
        // With perPage 25, up to 100 ids are fetched. An empty product list returns no ids without
        // a query.
        visibleIdsOfProducts(productIds, companyId, perPage * 4)
    }

    // Merges main and alternative barcode matches.
    private suspend fun productIdsByBarcode(barcode: String, companyId: Long, limit: Int): List<Long> {
        val main = db.productDao().availableIdsByBarcode(barcode, companyId, limit)
        val alt = db.productAltBarcodeDao().availableProductIds(barcode, companyId, limit)
        // A product matching both a main and an alternative barcode appears once. The merged ids
        // are sorted ascending and cut to limit, so limit 10 with 10 main and 10 alternative hits
        // still yields 10.
        return (main + alt).distinct().sorted().take(limit)
    }

    private fun interceptUnitQuantities(path: String): WebResourceResponse? {
        val match = unitQuantitiesPath.find(path) ?: return null
        // A non-numeric product id is left to the network.
        val productId = match.groupValues[1].toLongOrNull() ?: return null
        if (productId > 0L && !answersLocally()) return null
        return localResponse { companyId -> unitQuantitiesAnswer(companyId, productId) }
    }

    private fun interceptTaxGroup(path: String): WebResourceResponse? {
        if (!answersLocally()) return null
        val match = taxGroupPath.find(path) ?: return null
        // A non-numeric group id is left to the network.
        val id = match.groupValues[1].toLongOrNull() ?: return null
        return localResponse { companyId -> taxGroupAnswer(companyId, id) }
    }

    private suspend fun unitQuantitiesAnswer(companyId: Long, productId: Long): Answer? {
        // Unknown product: not answerable locally.
        db.productDao().findById(productId, companyId) ?: return null
        val rows = db.productUnitQuantityDao()
            .findByProductId(productId, companyId)
            .filter { it.visible }
            .sortedBy { it.quantity }
        return Answer(200, JSONArray().apply { rows.forEach { put(unitQuantityJson(it)) } })
    }

    private suspend fun taxGroupAnswer(companyId: Long, taxGroupId: Long): Answer? {
        return when (val result = taxGroupJson(companyId, taxGroupId)) {
            is JSONObject -> {
                // Each tax also carries its own id under `tax_id`.
                val taxes = result.getJSONArray("taxes")
                for (i in 0 until taxes.length()) {
                    val tax = taxes.getJSONObject(i)
                    // Any existing `tax_id` is overwritten. `get` throws if a tax has no `id`.
                    tax.put("tax_id", tax.get("id"))
                }
                Answer(200, result)
            }
            else -> null
        }
    }

}
