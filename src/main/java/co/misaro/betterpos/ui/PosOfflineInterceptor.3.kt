package co.misaro.betterpos.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val hasNetwork: () -> Boolean
) {

    private class Answer(val status: Int, val body: Any)

    private val barcodePath = Regex("""^/pos/api/v1/products/barcode/([^/]+)$""")

    private fun interceptBarcodeSearch(path: String): WebResourceResponse? {
        if (!answersLocally()) return null
        val match = barcodePath.find(path) ?: return null
        /**
         * The path segment is decoded after matching, so an encoded "/" in a barcode still matches
         * the single-segment pattern.
         */
        val barcode = URLDecoder.decode(match.groupValues[1], "UTF-8")
        // Only trust a local "not found" when the device is offline.
        val online = hasNetwork()
        /**
         * This blocks the calling thread until the database answers. A missing company id yields
         * null, so the request passes through unanswered.
         */
        val answer = runBlocking {
            val companyId = currentCompanyId() ?: return@runBlocking null
            barcodeAnswer(companyId, barcode, askServerWhenUnpriced = online)
        } ?: return null
        /**
         * Offline, a local 404 is returned as is; online it is dropped so the server can still
         * find a product that is not stored locally.
         */
        if (answer.status == 404 && online) return null
        return jsonResponse(answer.body, answer.status)
    }

    /**
     * Answer a barcode lookup from the local database:
     *  - a unit barcode (or a unit barcode alias) wins and yields that unit;
     *  - else a product barcode or an available alt barcode on the product;
     *  - a disabled product yields [disabledAnswer], and no match at all yields a 404.
     *
     * When [askServerWhenUnpriced] is set and all the units that would be used are unpriced,
     * null is returned so the call reaches the server.
     */
    private suspend fun barcodeAnswer(
        companyId: Long,
        barcode: String,
        askServerWhenUnpriced: Boolean
    ): Answer? {
        val unitRow = db.productUnitQuantityDao().findByBarcode(barcode, companyId)
            ?: db.productUnitQuantityBarcodeAliasDao().findUnitQuantityByAliasBarcode(barcode, companyId)
        if (unitRow != null) {
            // A unit whose product row is absent returns null, and the request passes through
            // rather than answering disabled or 404.
            val product = db.productDao().findById(unitRow.productId, companyId) ?: return null
            if (isDisabled(product)) return disabledAnswer()
            if (unpricedFallsThroughToServer(listOf(unitRow), askServerWhenUnpriced)) return null
            return Answer(200, JSONObject().apply {
                put("type", "product")
                put("unit", unitJson(unitRow))
                put("unitQuantity", unitQuantityJson(unitRow))
                put("product", productJson(companyId, product))
            })
        }

        // A disabled barcode match still falls back to an available alt barcode; only when
        // none is found is it answered as disabled.
        val productMatch = db.productDao().findByBarcode(barcode, companyId)
        val product = productMatch?.takeIf { !isDisabled(it) }
            ?: db.productAltBarcodeDao().availableProductIds(barcode, companyId, 1).firstOrNull()
                ?.let { db.productDao().findById(it, companyId) }
            ?: return if (productMatch != null) disabledAnswer() else {
                // An alt barcode that exists but is unavailable counts as disabled; a 404 is given
                // only when no barcode of any kind matches.
                if (db.productAltBarcodeDao().productIds(barcode, companyId, 1).isEmpty()) {
                    Answer(404, JSONObject()
                        .put("status", "error")
                        .put("message", "There is no products matching the current request."))
                } else disabledAnswer()
            }

        val units = db.productUnitQuantityDao().findByProductId(product.id, companyId)

        // A unit is chosen only when it is the only one or, unless the product prompts for
        // a selling unit, when it is the default selling unit.
        val chosen = when {
            units.size == 1 -> units.first()
            product.promptSellingUnit -> null
            else -> units.firstOrNull { it.isDefaultSellingUnit }
        }

        // With no chosen unit, every unit must be unpriced to fall through. A product with no
        // units never falls through.
        if (unpricedFallsThroughToServer(chosen?.let { listOf(it) } ?: units, askServerWhenUnpriced)) return null

        return Answer(200, JSONObject().apply {
            put("type", "product")
            // JSONObject.NULL keeps the keys present with a null value.
            put("unit", chosen?.let { unitJson(it) } ?: JSONObject.NULL)
            put("unitQuantity", chosen?.let { unitQuantityJson(it) } ?: JSONObject.NULL)
            put("product", productJson(companyId, product))
        })
    }

    /** True when [askServerWhenUnpriced] is set and [units] are all unpriced. */
    private fun unpricedFallsThroughToServer(
        units: List<ProductUnitQuantityEntity>,
        askServerWhenUnpriced: Boolean
    ): Boolean = askServerWhenUnpriced && units.isNotEmpty() &&
        units.all { it.salePrice <= 0.0 && it.salePriceGross <= 0.0 && it.salePriceNet <= 0.0 }

    private fun interceptQuickProductForm(): WebResourceResponse? {
        // The quick product form is served locally only while offline.
        if (hasNetwork()) return null
        val body = quickProductForm() ?: return null
        return jsonResponse(body)
    }

    /**
     * Only digits match, so a signed id never reaches this handler.
     */
    private val quickEditPath = Regex("""^/pos/api/v1/products/(\d+)$""")

    private fun interceptQuickEdit(request: WebResourceRequest, path: String): WebResourceResponse? {
        val match = quickEditPath.find(path) ?: return null
        // A digit string too long for a Long gives null and passes through.
        val productId = match.groupValues[1].toLongOrNull() ?: return null
        // Online, only non-positive ids are answered here.
        if (hasNetwork() && productId > 0L) return null
        // Only the exact value "1" turns the form on.
        val withForm = request.url.getQueryParameter("with_form") == "1"
        val body = productForEdit(productId, withForm)
            ?: return if (hasNetwork()) null // unknown id online → let the server answer
                else jsonResponse(JSONObject()
                    .put("status", "error")
                    .put("message", "This product could not be found. It may have been deleted."), 404)
        return jsonResponse(body)
    }
}
