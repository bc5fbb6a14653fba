package co.misaro.betterpos.update

/** Outcome of downloading an update; [update] on success, otherwise the failure context. */
data class DownloadResult(
    val update: ReadyUpdate? = null,
    val error: String? = null,
    /** Whether retrying soon may succeed. */
    val retrySoon: Boolean = true,
)
