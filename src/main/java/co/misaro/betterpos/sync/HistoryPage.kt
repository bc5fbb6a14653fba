/*
 * Carries one page of order history: its documents, deleted ids, the afterId and nextAfterId
 * cursor values, a hasMore flag and optional server, window, permission and scope details.
 */
package co.misaro.betterpos.sync

/**
 * Only ids and scope have defaults (null), so callers must pass every other field.
 */
data class HistoryPage(
    val documents: List<HistoryDocument>,
    val deleted: List<Long>,
    val serverVersion: String?,
    val since: String?,
    val windowFrom: String?,
    val windowDays: Int?,
    val afterId: Long,
    val nextAfterId: Long,
    val hasMore: Boolean,
    val pageSize: Int?,
    val totalOrders: Int?,
    val permissions: HistoryAccess?,
    val context: String?,
    val ids: List<Long>? = null,
    val scope: HistoryScope? = null,
)
