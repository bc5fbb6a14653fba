package co.misaro.betterpos.ui

import co.misaro.betterpos.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector

/** Renders the progress of a running initial sync for every emitted sync state. */
internal class InitialSyncProgressCollector(
    private val activity: MainActivity,
    private val counts: MainActivity.InitialSyncCounts,
) : FlowCollector<SyncState> {
    override suspend fun emit(state: SyncState) {
        // Every emission receives the same counts object this collector was built with.
        activity.renderInitialSyncProgress(state, counts)
    }
}
