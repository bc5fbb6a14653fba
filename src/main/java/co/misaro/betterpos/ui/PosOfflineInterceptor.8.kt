package co.misaro.betterpos.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.ServerConfigStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Serves POS lookups from the local database so the web UI keeps working offline; every method
 * returns null when the request should go to the server.
 */
class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val hasNetwork: () -> Boolean,
) {
    /** A locally produced response body and HTTP status. */
    private class Answer(val status: Int, val body: Any)

    /** Answers sales-history lookups from local data. */
    private val history = OfflineHistory(db, serverConfigStore)

    /**
     * Answers a lookup of the given kind from local data. Returns a JSON string with
     * "status" and "body", or null when the caller should go to the server instead.
     */
    fun lookup(kind: String, argsJson: String?, evenOnline: Boolean): String? {
        // No offline answers while a tenant switch is pending.
        if (runBlocking { serverConfigStore.isTenantSwitchPending() }) return null
        /**
         * Any exception, including malformed args JSON or a database failure, turns into null, so
         * the caller falls back to the server.
         */
        return try {
            // History kinds first; unless evenOnline they are only answered without a network.
            if (kind.startsWith("history-")) {
                // History kinds are checked before the catalog-sync test, so they are answered
                // even before the catalog has synced.
                if (!evenOnline && hasNetwork()) return null
                val obj = if (argsJson.isNullOrBlank()) JSONObject() else JSONObject(argsJson)
                val args = buildMap {
                    // A JSON null stays a Kotlin null rather than the text "null"; other values
                    // become strings, so 5 becomes "5".
                    for (k in obj.keys()) put(k, if (obj.isNull(k)) null else obj.optString(k))
                }
                // Without a current company there is nothing to scope the data to, so the caller
                // goes to the server.
                val a = runBlocking {
                    val companyId = currentCompanyId() ?: return@runBlocking null
                    history.answer(kind, args, companyId)
                } ?: return null
                return JSONObject().put("status", a.status).put("body", a.body).toString()
            }
            // Nothing is answered locally until the catalog has synced.
            if (runBlocking { db.syncHistoryDao().find("catalog") } == null) return null
            // Unless evenOnline, answer only when local answers are allowed.
            if (!evenOnline && !answersLocally()) return null
            val obj = if (argsJson.isNullOrBlank()) JSONObject() else JSONObject(argsJson)
            // With a network and no evenOnline, the server decides barcode misses.
            val serverDecides = !evenOnline && hasNetwork()
            val a = runBlocking {
                val companyId = currentCompanyId() ?: return@runBlocking null
                when (kind) {
                    "categories" -> categoriesAnswer(
                        companyId,
                        obj.optLong("category_id").takeIf { it > 0 },
                        obj.optInt("page", 1).coerceAtLeast(1),
                    )
                    "products-search" -> productsSearchAnswer(
                        companyId,
                        obj.optString("search"),
                        obj.optInt("limit", 5),
                        obj.optDouble("mrp").takeIf { !it.isNaN() && it > 0 },
                    )
                    "tax-group" -> taxGroupAnswer(companyId, obj.optLong("id"))
                    "unit-quantities" -> unitQuantitiesAnswer(companyId, obj.optLong("product_id"))
                    "pos-search" -> {
                        // A blank or whitespace-only search gives no local answer.
                        val search = obj.optString("search").trim().ifEmpty { null }
                        val arr = if (search == null) {
                            null
                        } else {
                            // The limit is clamped, so 0 becomes 1 and 100 becomes 50.
                            posSearchJson(search, obj.optInt("limit", 12).coerceIn(1, 50))
                        }
                        arr?.let { Answer(200, it) }
                    }
                    "barcode" -> {
                        val code = obj.optString("code").ifEmpty { null }
                        if (code == null) null
                        else barcodeAnswer(companyId, code, askServerWhenUnpriced = serverDecides)
                            // A local 404 is left to the server when it can be asked.
                            ?.takeUnless { it.status == 404 && serverDecides }
                    }
                    else -> null
                }
            } ?: return null
            // For example {"status":200,"body":[...]}.
            JSONObject().put("status", a.status).put("body", a.body).toString()
        } catch (e: Exception) {
            null
        }
    }

    /** Handled sales-history kind → Response, or null to fall through (online). */
    private fun interceptHistory(
        kind: String,
        args: Map<String, String?>,
    ): WebResourceResponse? {
        // Unlike lookup, there is no evenOnline override here; any network means the server
        // answers.
        if (hasNetwork()) return null
        val a = runBlocking {
            val companyId = currentCompanyId() ?: return@runBlocking null
            history.answer(kind, args, companyId)
        } ?: return null
        return jsonResponse(a.body, a.status)
    }

    /**
     * For a repeated query name, getQueryParameter returns only the first value.
     */
    private fun queryOf(request: WebResourceRequest): Map<String, String?> =
        request.url.queryParameterNames.associateWith { request.url.getQueryParameter(it) }
}
