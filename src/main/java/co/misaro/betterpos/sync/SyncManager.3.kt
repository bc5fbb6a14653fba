package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.prefs.ServerConfigStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Orchestrates sync runs for the POS.
 *
 * Concurrency: two overlapping runs are coalesced — if a sync is already in flight
 * the second caller bails out.
 */
class SyncManager(
    internal val serverConfigStore: ServerConfigStore,
) {
    private val _state = MutableStateFlow(SyncState())

    companion object {
        // Held in the companion object, so the lock is shared by every SyncManager instance and
        // coalescing covers the whole process.
        private val syncMutex = Mutex()
    }

    /** Clears the syncing flag and refreshes the pending count, even if the caller was cancelled. */
    private suspend fun endSyncing() {
        if (!_state.value.isSyncing) return
        withContext(NonCancellable) {
            // A failing count lookup keeps the previous count, so the syncing flag is still
            // cleared.
            val pending = runCatching { pendingWork() }.getOrNull()
            _state.value = _state.value.copy(
                isSyncing = false,
                pendingUploadCount = pending ?: _state.value.pendingUploadCount,
            )
        }
    }

    private suspend fun onPullPostponed(authExpired: Boolean) {
        _state.value = _state.value.copy(
            isSyncing = false,
            pendingUploadCount = pendingWork(),
            refusedEditsNotice = refusedEditsNotice(),
            authExpired = authExpired || _state.value.authExpired,
        )
    }

    /**
     * Uploads offline products, then offline edits, then queued sales. A failure in the
     * first two steps is logged and doesn't stop the later ones. Returns true if any step
     * reported an upload.
     */
    private suspend fun uploadPendingFirst(): Boolean = try {
        val productsUploaded = try {
            uploadPendingProducts()
        } catch (e: Exception) {
            Log.w("SyncManager", "Uploading products created offline failed", e)
            false
        }
        val editsUploaded = try {
            uploadPendingEdits()
        } catch (e: Exception) {
            Log.w("SyncManager", "Uploading product edits made offline failed", e)
            false
        }
        // The queue upload sits first so short-circuit || never skips it when an earlier step
        // succeeded. If it throws, the outer catch returns false even when products or edits went
        // up.
        uploadPendingQueue() || productsUploaded || editsUploaded
    } catch (e: Exception) {
        Log.w("SyncManager", "Uploading queued sales failed", e)
        false
    }

    /** Runs [block] under the sync lock, or returns null at once if another run holds it. */
    private suspend fun <T> withSyncLock(block: suspend () -> T): T? {
        // tryLock doesn't suspend; a caller that finds a run in flight gets null at once instead
        // of queueing behind it.
        if (!syncMutex.tryLock()) return null
        try {
            return block()
        } finally {
            syncMutex.unlock()
        }
    }

    internal fun isoNow(): String {
        // Locale.US keeps the digits ASCII, and the literal 'Z' is only correct because the zone
        // is set to UTC below.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private suspend fun requireCompanyId(): Long =
        serverConfigStore.getCompanyId()
            ?: throw IllegalStateException("Cannot sync: no tenant company_id is set on this device yet")
}
