/*
 * Immutable record of one history entry, with its lines and raw text; the data class supplies
 * equality and copy().
 */
package co.misaro.betterpos.sync

/**
 * The last four fields have defaults and may be omitted: storeId and cashierFields are null,
 * storeKnown is false and hasDetails is true.
 */
data class HistoryDocument(
    val id: Long,
    val code: String,
    val title: String?,
    val createdAt: String,
    val paymentStatus: String,
    val total: Double,
    val registerId: Long?,
    val authorId: Long?,
    val customerId: Long?,
    val customerText: String,
    val cashierText: String,
    val paymentMethods: List<String>,
    val quickSale: Boolean,
    val quickSaleBill: String?,
    val lines: List<HistoryLine>,
    val raw: String,
    val storeId: Long? = null,
    val storeKnown: Boolean = false,
    val cashierFields: List<String>? = null,
    val hasDetails: Boolean = true
)
