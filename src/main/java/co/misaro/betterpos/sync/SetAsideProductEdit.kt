package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.remote.ProductDeltaDto
import co.misaro.betterpos.data.remote.ResourceDiff

/**
 * Sets a product edit aside after the server refused it, then overwrites the local
 * product rows with the server copy.
 */
internal suspend fun SyncManager.setAsideProductEdit(
    row: PendingProductEditEntity,
    message: String,
    serverCopy: List<ProductDeltaDto>
) {
    // Marked refused before the overwrite, so the edit stays set aside even if applying the server
    // copy throws.
    db.pendingProductEditDao().update(
        row.copy(status = "refused", attempts = row.attempts + 1, lastError = message)
    )
    applyProducts(row.companyId, ResourceDiff(updated = serverCopy, deleted = emptyList()))
}
