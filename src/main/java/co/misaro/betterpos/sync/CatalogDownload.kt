/*
 * Holds the paging progress that CatalogDownloader saves after each page and resumes from after a
 * failure.
 */
package co.misaro.betterpos.sync

/**
 * Resumed only when since matches and startedAtMs is less than a day old.
 */
data class CatalogDownload(
    val since: String?,
    val snapshot: String?,
    val afterId: Long,
    val total: Int?,
    val received: Int,
    val startedAtMs: Long,
)
