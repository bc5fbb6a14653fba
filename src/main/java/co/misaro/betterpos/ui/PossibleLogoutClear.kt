package co.misaro.betterpos.ui

/**
 * Clears the token and tenant on logout, and resets the initial-sync flag so a
 * new tenant never relies on the old "done" flag.
 */
internal class PossibleLogoutClear(private val activity: MainActivity) {
    internal suspend fun clear() {
        activity.app.secureTokenStore.clearToken()
        activity.app.serverConfigStore.setTenant(null, null)
        activity.app.serverConfigStore.clearInitialSyncDone()
        activity.app.serverConfigStore.setPendingLogoutClear(false)
    }
}
