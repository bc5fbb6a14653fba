/*
 * Immutable record of owner, afterId, received count, optional total and window, and start time in
 * milliseconds.
 */
package co.misaro.betterpos.sync

/**
 * Only partial has a default, which is false.
 */
data class HistoryDownload(
    val owner: String,
    val since: String?,
    val runVersion: String?,
    val afterId: Long,
    val total: Int?,
    val received: Int,
    val windowFrom: String?,
    val windowDays: Int?,
    val context: String?,
    val startedAtMs: Long,
    val partial: Boolean = false
)
