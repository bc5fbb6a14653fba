package co.misaro.betterpos.sync

import android.util.Log
import androidx.room.withTransaction
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.ApiService
import kotlinx.coroutines.flow.MutableStateFlow

class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
) {
    companion object {
        private const val TAG = "SyncManager"
        // 4xx codes that are transient and always retried, never set aside.
        private val RETRIED_EDIT_CODES = setOf(408, 409, 429)
    }

    private val _state = MutableStateFlow(SyncState())

    @Volatile
    private var catalogPullStartedAtMs = 0L

    private suspend fun failEdit(row: PendingProductEditEntity, now: Long, message: String) {
        db.pendingProductEditDao().update(
            row.copy(
                status = "failed",
                attempts = row.attempts + 1,
                nextAttemptAtMs = now + backoffMillis(row.attempts),
                lastError = message,
            ),
        )
        Log.w(TAG, "Offline product edit ${row.uuid} not uploaded: $message")
    }

    // An edit is set aside only when the server refuses it with the same
    // non-transient 4xx error twice in a row; anything else is retried later.
    private suspend fun setAsideOrRetry(
        row: PendingProductEditEntity,
        productId: Long,
        now: Long,
        code: Int,
        message: String,
    ) {
        // Set aside only a non-transient 4xx whose message matches the error already stored,
        // meaning the second identical refusal in a row. The first refusal goes through failEdit,
        // which records that message.
        if (code !in 400..499 || code in RETRIED_EDIT_CODES || row.lastError != message) {
            failEdit(row, now, message)
            return
        }
        val fresh = try {
            catalogPullStartedAtMs = System.currentTimeMillis()
            // Pull the server's current copy of the product so the local cache
            // drops the refused edit.
            api.getSyncChangesPage(null, productId - 1L, 50)
                .products.updated
                .filter { it.id == productId }
        } catch (e: Exception) {
            // If the pull fails, the edit stays "failed" with the same lastError, so the next
            // identical refusal tries setting it aside again.
            failEdit(row, now, message)
            return
        }
        // The refreshed product and the "refused" status commit together, so the cache never drops
        // the edit while the row still looks pending.
        db.withTransaction {
            db.productDao().upsertDeltas(fresh)
            db.pendingProductEditDao().update(row.copy(status = "refused", lastError = message))
        }
        Log.w(TAG, "Offline product edit ${row.uuid} refused by the server, set aside: $message")
    }

    private suspend fun refusedEditsNotice(): String? {
        val companyId = serverConfigStore.getCompanyId() ?: return null
        return OfflineProducts.refusedEditsNotice(
            db.pendingProductEditDao().findRefused(companyId).map { it.name to it.lastError },
        )
    }

    suspend fun resolveRefusedEdits(productId: Long) {
        val companyId = serverConfigStore.getCompanyId() ?: return
        // The notice is rebuilt only when some row was actually marked redone.
        if (db.pendingProductEditDao().markRedone(companyId, productId) > 0) {
            Log.i(TAG, "Refused offline edit of product $productId redone")
            _state.value = _state.value.copy(refusedNotice = refusedEditsNotice())
        }
    }
}
