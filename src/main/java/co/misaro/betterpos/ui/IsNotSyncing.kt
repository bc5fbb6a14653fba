/*
 * Returns true when the given sync state's isSyncing flag is false.
 */
package co.misaro.betterpos.ui

import co.misaro.betterpos.sync.SyncState

private fun isNotSyncing(state: SyncState): Boolean = !state.isSyncing
