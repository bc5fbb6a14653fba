package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.AppDatabase
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(private val db: AppDatabase) {

    private class Answer(val status: Int, val body: Any)

    /**
     * products/search?search=&limit=&mrp= → cards list.
     * When `mrp` is supplied, keep only products with at least one version
     * (`unit_quantities[]` entry) whose `mrp` is within ±0.5 of it.
     * `category` = {id,name,parent_id,tax_group_id,display_name} or null.
     */
    private suspend fun productsSearchAnswer(companyId: Long, search: String, limit: Int, mrp: Double?): Answer {
        val needle = search.trim()
        if (needle.isEmpty()) return Answer(200, JSONArray())
        val likeStr = "%" + needle.lowercase(Locale.ROOT) + "%"
        /**
         * A limit of 0 or less becomes 1, and anything above 20 becomes 20.
         */
        val lim = limit.coerceIn(1, 20)
        // With an MRP filter the DB limit would truncate before filtering; over-fetch then trim.
        val fetchLimit = if (mrp != null) 500 else lim

        // Name match + every barcode column (version / alias / alt), any MRP.
        val nameIds = db.productDao().availableIdsMatching(likeStr, companyId, fetchLimit)
        val verIds = db.productUnitQuantityDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        val aliasIds = db.productUnitQuantityBarcodeAliasDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        val altIds = db.productAltBarcodeDao().productIdsByBarcodeLike(likeStr, companyId, fetchLimit)
        /**
         * One product can match on name and several barcodes, so duplicates are removed. Each
         * source is capped separately, so the union can exceed the limit.
         */
        val candidateIds = (nameIds + verIds + aliasIds + altIds).distinct()
        if (candidateIds.isEmpty()) return Answer(200, JSONArray())

        val allVersions = db.productUnitQuantityDao().findByProductIds(candidateIds, companyId)
        val versionsByProduct = allVersions.groupBy { it.productId }

        // Keep AVAILABLE products only.
        val products = db.productDao().findByIds(candidateIds, companyId)
            .filter { it.status == "available" }
        /**
         * Inclusive ±0.5 window: an mrp of 100 accepts versions priced 99.5 to 100.5. Versions
         * with a null mrp never match.
         */
        val inScope = if (mrp != null) {
            products.filter { p ->
                (versionsByProduct[p.id] ?: emptyList()).any { uq ->
                    uq.mrp?.let { abs(it - mrp) <= 0.5 } ?: false
                }
            }
        } else products

        /**
         * Sort by name ignoring case, with id as the tiebreak so equal names keep a fixed order,
         * then trim to the limit only after status and MRP filtering.
         */
        val ordered = inScope.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id })
        val limited = ordered.take(lim)

        val out = JSONArray()
        for (p in limited) {
            val cat = p.categoryId?.let { db.categoryDao().findById(it, companyId) }
            val o = productJson(companyId, p)
            val uqArr = JSONArray()
            (versionsByProduct[p.id] ?: emptyList()).sortedBy { it.id }.forEach { uqArr.put(unitQuantityJson(it)) }
            o.put("unit_quantities", uqArr)
            o.put(
                "category",
                if (cat != null) JSONObject()
                    .put("id", cat.id)
                    .put("name", cat.name)
                    .put("parent_id", cat.parentId ?: JSONObject.NULL)
                    .put("tax_group_id", cat.taxGroupId ?: JSONObject.NULL)
                    .put("display_name", cat.displayName ?: cat.name)
                else JSONObject.NULL,
            )
            out.put(o)
        }
        return Answer(200, out)
    }

}
