package co.misaro.betterpos.sync

import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.CategoryEntity
import co.misaro.betterpos.data.local.entities.TaxEntity
import co.misaro.betterpos.data.local.entities.TaxGroupEntity
import co.misaro.betterpos.data.local.entities.UnitEntity
import co.misaro.betterpos.data.remote.CategoryDeltaDto
import co.misaro.betterpos.data.remote.ResourceDiff
import co.misaro.betterpos.data.remote.TaxDto
import co.misaro.betterpos.data.remote.TaxGroupDto
import co.misaro.betterpos.data.remote.UnitDto
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

class SyncManager(
    private val db: AppDatabase,
    private val authManager: AuthManager,
    private val warmImages: suspend (List<co.misaro.betterpos.data.remote.ProductDto>) -> Unit = {},
) {
    /* ------------------------------------------------------------------ */
    /*  Live stock                                                        */
    /*                                                                    */
    /*  Overlay: `id → (quantity, at, appliedAtMs)`.                      */
    /* ------------------------------------------------------------------ */

    /**
     * Latest accepted reading per product (highest `at`).
     */
    private val liveStock = ConcurrentHashMap<Long, LiveStockReading>()

    /**
     * Applies a [ResourceDiff] for each resource to the local database.
     * Upserts changed entities; hard-deletes entities the server says were removed.
     */
    private suspend fun applyTaxGroups(companyId: Long, diff: ResourceDiff<TaxGroupDto>) {
        // Deletes run before upserts, so an id listed in both ends up present with the updated
        // values. The apply functions below keep the same order.
        if (diff.deleted.isNotEmpty()) db.taxGroupDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.taxGroupDao().upsertAll(
                diff.updated.map { TaxGroupEntity(it.id, companyId, it.name, it.updatedAt.orEmpty()) }
            )
        }
    }

    private suspend fun applyTaxes(companyId: Long, diff: ResourceDiff<TaxDto>) {
        if (diff.deleted.isNotEmpty()) db.taxDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.taxDao().upsertAll(
                diff.updated.map { TaxEntity(it.id, companyId, it.name, it.rate, it.taxGroupId, it.updatedAt) }
            )
        }
    }

    private suspend fun applyUnits(companyId: Long, diff: ResourceDiff<UnitDto>) {
        if (diff.deleted.isNotEmpty()) db.unitDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            db.unitDao().upsertAll(
                diff.updated.map { UnitEntity(it.id, companyId, it.name, it.identifier, it.baseUnit ?: false, it.groupId, it.updatedAt) }
            )
        }
    }

    private suspend fun applyCategories(companyId: Long, diff: ResourceDiff<CategoryDeltaDto>) {
        if (diff.deleted.isNotEmpty()) db.categoryDao().deleteByIds(diff.deleted)
        if (diff.updated.isNotEmpty()) {
            // A parentId of 0 is stored as null (no parent). A missing displaysOnPos defaults to
            // true, and a missing position defaults to 0.
            db.categoryDao().upsertAll(
                diff.updated.map { c ->
                    CategoryEntity(
                        id = c.id,
                        companyId = companyId,
                        name = c.name,
                        parentId = c.parentId?.takeIf { it != 0L },
                        previewUrl = c.previewUrl,
                        icon = c.icon,
                        displaysOnPos = c.displaysOnPos ?: true,
                        position = c.position ?: 0,
                        taxGroupId = c.taxGroupId,
                        displayName = c.displayName,
                        updatedAt = c.updatedAt,
                    )
                }
            )
        }
    }

    /**
     * Applies a batch of per-product stock readings from the `rows` JSON array
     * (`[{id, quantity, at}, …]`).
     *
     * Collapses burst duplicates: only commits a reading whose `at` is STRICTLY newer than what's
     * stored, and only the newest among same-id rows within this payload.
     *
     * Returns the count reported by the transaction, or 0 when no company is available or no
     * row was accepted.
     */
    suspend fun applyLiveStock(rowsJson: String): Int {
        // Any failure to resolve the company is treated as "no company": nothing is decoded,
        // applied or cached.
        val companyId = runCatching { requireCompanyId() }.getOrNull() ?: return 0
        val now = System.currentTimeMillis()

        // Decode and filter outside the transaction, bounded by MAX_FRAME_ROWS.
        val accepted = LinkedHashMap<Long, LiveStockReading>() // id → reading (collapsed newest)
        // JSONArray throws on malformed input, so the whole payload is dropped and the call
        // returns 0.
        runCatching {
            val arr = JSONArray(rowsJson)
            // Rows past the cap are ignored even if they are newer. For example, 7,000 rows means
            // only indices 0–4,999 are read.
            val count = minOf(arr.length(), MAX_FRAME_ROWS)
            for (i in 0 until count) {
                val row = arr.optJSONObject(i) ?: continue
                val id = row.optLong("id", 0L)
                val quantity = row.optDouble("quantity", Double.NaN)
                val at = row.optDouble("at", Double.NaN)
                // A missing or non-numeric quantity or at reads as NaN, and the row is skipped, as
                // is a non-positive id.
                if (id <= 0L || quantity.isNaN() || at.isNaN()) continue
                // Skip readings that are not newer than the stored one…
                val registered = liveStock[id]?.at ?: Double.NEGATIVE_INFINITY
                // An equal at is rejected, so replaying the same reading changes nothing.
                if (at <= registered) continue
                // …and keep only the newest same-id row within this payload.
                val collapsed = accepted[id]?.at ?: Double.NEGATIVE_INFINITY
                // On a tie within the payload, the earlier row wins.
                if (at <= collapsed) continue
                accepted[id] = LiveStockReading(quantity = quantity, at = at, appliedAtMs = now)
            }
        }
        if (accepted.isEmpty()) return 0

        var applied = 0
        // If the transaction throws, the overlay is left unchanged, so the same readings are
        // accepted again on a retry.
        db.withTransaction { applied = applyLiveStockRows(accepted, companyId) }
        liveStock.putAll(accepted)
        // Prune readings older than the TTL.
        liveStock.entries.removeIf { now - it.value.appliedAtMs > STOCK_TTL_MS }
        return applied
    }

    companion object {
        /** Rows processed per live-stock payload; the rest are dropped. */
        private const val MAX_FRAME_ROWS = 5_000

        /** Age after which a live-stock reading is pruned (30 min). */
        const val STOCK_TTL_MS = 1_800_000L
    }
}
