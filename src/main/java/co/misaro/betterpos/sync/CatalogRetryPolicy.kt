package co.misaro.betterpos.sync

/**
 * Backoff creciente ante fallos: tras cada fallo deja de intentar
 * automáticamente hasta que pase la espera. Pura y testeable sobre un reloj
 * inyectado.
 */
class CatalogRetryPolicy(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    @Volatile private var failures: Int = 0
    @Volatile private var retryAtMs: Long = 0L

    // 2 → 5 → 15 → 30 min, hasta estabilizarse ahí.
    private val delaysMs = listOf(2L, 5L, 15L, 30L).map { it * 60_000L }

    /** `true` si ya pasó la espera del backoff. */
    fun mayRunAutomatically(): Boolean = clock() >= retryAtMs

    /**
     * With failures counting 1, 2, 3, 4 and more, the waits are 2, 5, 15 and 30 min. From the
     * fourth failure on, the index stays at the last entry.
     */
    fun onFailure() {
        failures++
        retryAtMs = clock() + delaysMs[(failures - 1).coerceAtMost(delaysMs.lastIndex)]
    }

    /** Limpia fallos y backoff. */
    fun onSuccess() {
        // The next failure starts again at 2 min.
        failures = 0
        retryAtMs = 0L
    }

    /** `0` = sin backoff. */
    fun retryAtMs(): Long = retryAtMs
}
