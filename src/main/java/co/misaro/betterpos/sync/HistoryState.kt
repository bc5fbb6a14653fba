/*
 * Holds one owner's sync progress: a cursor, window bounds, context and millisecond timestamps,
 * with partialAtMs defaulting to zero.
 */
package co.misaro.betterpos.sync

data class HistoryState(
    val owner: String,
    val cursor: String?,
    val asOf: String?,
    val windowFrom: String?,
    val windowDays: Int?,
    val fullAtMs: Long,
    val idsAtMs: Long,
    val completedAtMs: Long,
    val context: String?,
    val partialAtMs: Long = 0,
)
