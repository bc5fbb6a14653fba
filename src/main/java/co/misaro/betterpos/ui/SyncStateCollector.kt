package co.misaro.betterpos.ui

import android.widget.Toast
import co.misaro.betterpos.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the sync state and:
 *  - updates the status pill on every state change,
 *  - surfaces refused-edit messages via a Toast (only on new messages),
 *  - finishes a deferred logout once no sync is running and no uploads are pending.
 *
 * The Toast-on-change guard prevents duplicate toasts when the same
 * `refusedEdits` string is emitted again in later states.
 */
internal class SyncStateCollector(private val activity: MainActivity) :
    FlowCollector<SyncState> {
    override suspend fun emit(state: SyncState) {
        activity.updateStatusPill()
        val msg = state.refusedEdits
        if (msg != null && msg != activity.shownRefusedEdits) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
        // Stored even when null, so the same message reappearing after a null state is toasted
        // again.
        activity.shownRefusedEdits = state.refusedEdits
        // Checked on every idle emission, so finishDeferredLogoutIfNeeded may be called
        // repeatedly.
        if (!state.isSyncing && state.pendingUploadCount == 0) {
            activity.finishDeferredLogoutIfNeeded()
        }
    }
}
