package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.ServerConfigStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
) {

    private suspend fun quickProductFormNow(): JSONObject? {
        // Nothing is served while a tenant switch is pending.
        if (serverConfigStore.isTenantSwitchPending()) return null
        // A stored form that fails to parse as JSON is ignored, and the form is rebuilt from the
        // catalog instead. A valid one is returned as is.
        db.storeSettingDao().get("quick_product_form")?.value?.let { raw ->
            runCatching { return JSONObject(raw) }
        }
        // Cache miss: build from the local catalog caches, but only once a
        // catalog sync has been recorded.
        if (db.syncHistoryDao().find("catalog") == null) return null
        val cid = currentCompanyId() ?: return null
        val taxGroups = db.taxGroupDao().findAll(cid)
        // A category whose tax group id has no match here gets a null tax_group_name.
        val taxNames = taxGroups.associate { it.id to it.name }
        // Only the exact stored value "true" turns this on. A missing row or any other value means
        // false.
        val batchExpiry = db.storeSettingDao().get("ns_pos_batch_expiry_enabled")?.value == "true"
        val allowNegative = db.storeSettingDao().get("ns_pos_allow_negative_qty")?.value == "true"
        return JSONObject()
            .put(
                "categories",
                JSONArray().also { a ->
                    db.categoryDao().findAll(cid).forEach { c ->
                        a.put(
                            JSONObject()
                                .put("id", c.id)
                                .put("name", c.name)
                                .put("tax_group_id", c.taxGroupId ?: JSONObject.NULL)
                                .put("tax_group_name", c.taxGroupId?.let { taxNames[it] } ?: JSONObject.NULL)
                                .put("display_name", c.displayName ?: c.name),
                        )
                    }
                },
            )
            .put(
                "units",
                JSONArray().also { a ->
                    db.unitDao().findAll(cid).forEach { u ->
                        a.put(
                            JSONObject()
                                .put("id", u.id)
                                .put("name", u.name)
                                .put("group_id", u.groupId ?: JSONObject.NULL)
                                .put("base_unit", u.baseUnit),
                        )
                    }
                },
            )
            .put(
                "tax_groups",
                JSONArray().also { a ->
                    taxGroups.forEach { t ->
                        a.put(JSONObject().put("id", t.id).put("name", t.name))
                    }
                },
            )
            .put("default_unit_id", JSONObject.NULL)
            .put("weight_unit_id", JSONObject.NULL)
            .put("weight_unit_name", JSONObject.NULL)
            // Fixed offline flags; only the batch-expiry and negative-quantity
            // settings come from the local store.
            .put("mrp_enabled", false)
            .put("hsn_enabled", false)
            .put("hsn_auto_suggest_enabled", false)
            .put("batch_expiry_enabled", batchExpiry)
            .put("allow_negative_qty", allowNegative)
    }

    @Throws(InterruptedException::class)
    fun searchProducts(term: String, limit: Int): String? {
        // This runs outside the try, so an InterruptedException here reaches the caller as
        // declared.
        if (runBlocking { serverConfigStore.isTenantSwitchPending() }) return null
        return try {
            if (!answersLocally()) return null
            val q = term.trim()
            // A blank term gets an empty array rather than null, so it still counts as an answer.
            if (q.isEmpty()) return "[]"
            // The limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
            runBlocking { posSearchJson(q, limit.coerceIn(1, 50)) }?.toString()
        } catch (e: Exception) {
            // Any failure returns null, the same result as not answering locally.
            null
        }
    }

    private companion object {
    }
}
