package co.misaro.betterpos.sync

import co.misaro.betterpos.data.remote.SyncChangesResponse

/**
 * Baja el catálogo paginado **por lotes**: cada página se entrega al store
 * junto con el progreso siguiente, el universo de imágenes se recolecta a lo
 * largo del camino, y el progreso `afterId` se reanuda tras un fallo.
 * Respuestas sin bloque `page` bajan enteras y dan UNA sola vuelta.
 */
class CatalogDownloader(
    /** Pide una página (since, afterId, limit). */
    private val fetchPage: suspend (since: String?, afterId: Long, limit: Int) -> SyncChangesResponse,
    private val store: Store,
    private val onProgress: (received: Int, totalProducts: Int?) -> Unit = { _, _ -> },
    private val now: () -> Long = System::currentTimeMillis,
    /** Tamaño de página que se PIDE. */
    private val pageSize: Int = PAGE_SIZE,
) {
    /**
     * Contrato mínimo de persistencia del lote.
     *
     *  - [applyPage]: aplica la página y guarda el progreso siguiente; en la
     *    última página el progreso es `null` y llega el cursor final.
     *  - [applyWhole]: ruta SIN paginación: la respuesta entera, sin estado
     *    de progreso.
     */
    interface Store {
        suspend fun loadProgress(): CatalogDownload?
        suspend fun applyPage(response: SyncChangesResponse, next: CatalogDownload?, cursor: String?)
        suspend fun applyWhole(response: SyncChangesResponse)
        suspend fun clearProgress()
    }

    /**
     * @property imageUrls universo completo de imágenes descubiertas en el
     *   catálogo (categorías + galerías), recolectado a lo largo del camino.
     * @property paged `false` = respuesta sin bloque `page`: UNA sola vuelta.
     */
    data class Result(
        val products: Int,
        val total: Int?,
        val pages: Int,
        val resumed: Boolean,
        val paged: Boolean,
        val imageUrls: Set<String>,
    )

    suspend fun run(since: String?): Result {
        val saved = store.loadProgress()
        /**
         * Resume only when the saved progress is for the same since and is under 24 h old. A
         * negative age, from a clock set back, also discards it.
         */
        val resume = saved != null &&
            saved.since == since &&
            (now() - saved.startedAtMs).let { it in 0 until RESUME_MAX_AGE_MS }
        /**
         * Unusable progress is cleared so the store does not keep a stale afterId.
         */
        if (saved != null && !resume) store.clearProgress()

        /**
         * The saved!! cannot fail here because resume is true only when saved is non-null.
         */
        var progress = if (resume) saved!! else {
            CatalogDownload(
                since = since, snapshot = null, afterId = 0, total = null,
                received = 0, startedAtMs = now(),
            )
        }
        val images = mutableSetOf<String>()
        var pages = 0
        var products = 0

        while (true) {
            onProgress(progress.received, progress.total)
            val response = fetchPage(since, progress.afterId, pageSize)
            images.addAll(imageUrlsOf(response))
            val meta = response.page

            // Sin bloque page: una sola vuelta con la respuesta entera, sin
            // guardar progreso de paginación.
            if (meta == null) {
                store.applyWhole(response)
                return Result(response.products.updated.size, null, 1, resume, false, images)
            }

            // Snapshot and total come only from the first page. On a resume they keep the saved
            // values, so later pages never overwrite them.
            val first = progress.afterId == 0L
            progress = progress.copy(
                snapshot = if (first) response.serverVersion else progress.snapshot,
                total = if (first) meta.totalProducts else progress.total,
                received = progress.received + response.products.updated.size,
                afterId = meta.nextAfterId.takeIf { it > 0 } ?: progress.afterId,
            )
            // An empty page ends the loop even when hasMore is true. Otherwise the same afterId
            // could be requested forever.
            val done = meta.hasMore != true || response.products.updated.isEmpty()

            // Mientras queden páginas se guarda el progreso siguiente; en la
            // última, sin progreso y con el cursor final.
            store.applyPage(
                response,
                if (done) null else progress,
                if (done) progress.snapshot ?: response.serverVersion else null,
            )
            pages++
            products += response.products.updated.size
            if (done) break
        }

        /**
         * Reports the final count once more after the last page is applied.
         */
        onProgress(progress.received, progress.total)
        return Result(products, progress.total, pages, resume, true, images)
    }

    private fun imageUrlsOf(response: SyncChangesResponse): Set<String> = buildSet {
        for (c in response.categories.updated) c.previewUrl?.let { add(it) }
        for (p in response.products.updated) {
            for (g in p.galleries.orEmpty()) g.url?.let { add(it) }
        }
    }

    companion object {
        /** Un progreso de paginación no se reanuda pasado este tiempo. */
        const val RESUME_MAX_AGE_MS: Long = 24 * 60 * 60 * 1000L

        /** Tamaño de página por defecto. */
        const val PAGE_SIZE = 500
    }
}
