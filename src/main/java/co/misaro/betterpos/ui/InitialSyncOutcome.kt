package co.misaro.betterpos.ui

import co.misaro.betterpos.sync.SyncState

/**
 * Predicate on the sync state for the initial sync: `true` once the sync is no
 * longer running, `false` while it is still in progress.
 */
internal class InitialSyncOutcome {
    /**
     * Success and failure are not distinguished; any finished sync yields true.
     */
    internal fun outcome(state: SyncState): Boolean = !state.isSyncing
}
