package co.misaro.betterpos.ui

/** Clears the token and tenant, resets the initial-sync flag and the pending-logout flag. */
internal class DeferredLogoutClear(private val activity: MainActivity) {
    internal suspend fun clear() {
        activity.app.secureTokenStore.clearToken()
        activity.app.serverConfigStore.setTenant(null, null)
        activity.app.serverConfigStore.clearInitialSyncDone()
        // Cleared last, so if an earlier step throws, the logout clear stays pending.
        activity.app.serverConfigStore.setPendingLogoutClear(false)
    }
}
