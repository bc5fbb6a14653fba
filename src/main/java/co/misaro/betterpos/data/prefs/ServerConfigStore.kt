package co.misaro.betterpos.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import co.misaro.betterpos.BuildConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's settings file (one per process), read and written only through ServerConfigStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "server_config")

class ServerConfigStore(private val context: Context) {

    /**
     * These strings are the names already on disk. Renaming one leaves existing values behind
     * under the old name.
     */
    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val LAST_SYNC_AT = longPreferencesKey("last_sync_at")
        val INITIAL_SYNC_DONE = stringPreferencesKey("initial_sync_done")
        val COMPANY_ID = longPreferencesKey("tenant_company_id")
        val STORE_ID = longPreferencesKey("tenant_store_id")
        /** versionCode (stored as a string) at which a deferred post-update sign-out is due. */
        val PENDING_POST_UPDATE_SIGN_OUT = stringPreferencesKey("pending_post_update_sign_out")
        /** "yes" while a logout clear is pending. */
        val PENDING_LOGOUT_CLEAR = stringPreferencesKey("pending_logout_clear")
        /** "yes" while a tenant switch is pending. */
        val TENANT_SWITCH_PENDING = stringPreferencesKey("tenant_switch_pending")
        /** Id of the signed-in user. */
        val SIGNED_IN_USER_ID = longPreferencesKey("signed_in_user_id")
    }

    /**
     * Maps over the whole preferences stream, so it can emit again when an unrelated key changes.
     */
    val serverUrlFlow: Flow<String?> = context.dataStore.data.map { it[Keys.SERVER_URL] }
    val lastSyncAtFlow: Flow<Long?> = context.dataStore.data.map { it[Keys.LAST_SYNC_AT] }

    suspend fun getServerUrl(): String? = serverUrlFlow.first()

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { it[Keys.SERVER_URL] = url }
    }

    suspend fun setLastSyncAt(epochMillis: Long) {
        context.dataStore.edit { it[Keys.LAST_SYNC_AT] = epochMillis }
    }

    /**
     * Only the exact string "yes" counts. An absent or any other value reads as false.
     */
    suspend fun isInitialSyncDone(): Boolean =
        context.dataStore.data.first()[Keys.INITIAL_SYNC_DONE] == "yes"

    suspend fun setInitialSyncDone() {
        context.dataStore.edit { it[Keys.INITIAL_SYNC_DONE] = "yes" }
    }

    /**
     * Removing the key, rather than writing another value, is enough to make isInitialSyncDone
     * false.
     */
    suspend fun clearInitialSyncDone() {
        context.dataStore.edit { it.remove(Keys.INITIAL_SYNC_DONE) }
    }

    suspend fun getCompanyId(): Long? = context.dataStore.data.first()[Keys.COMPANY_ID]
    suspend fun getStoreId(): Long? = context.dataStore.data.first()[Keys.STORE_ID]

    /** Persist the active tenant; a null id removes the stored value. */
    suspend fun setTenant(companyId: Long?, storeId: Long?) {
        context.dataStore.edit {
            // Both ids change in one edit transaction, so a reader never sees a new company paired
            // with the old store.
            if (companyId != null) it[Keys.COMPANY_ID] = companyId else it.remove(Keys.COMPANY_ID)
            if (storeId != null) it[Keys.STORE_ID] = storeId else it.remove(Keys.STORE_ID)
        }
    }

    /** Defer a sign-out until the app is running an APK with [targetVersionCode] or higher. */
    suspend fun setPendingPostUpdateSignOut(targetVersionCode: Int) {
        context.dataStore.edit { it[Keys.PENDING_POST_UPDATE_SIGN_OUT] = targetVersionCode.toString() }
    }

    /**
     * Consume a due post-update sign-out: returns true (and clears the flag) when
     * [runningVersionCode] meets the target, false otherwise. A non-numeric flag is
     * treated as due and cleared.
     */
    suspend fun consumePendingPostUpdateSignOut(runningVersionCode: Int = BuildConfig.VERSION_CODE): Boolean {
        val flag = context.dataStore.data.first()[Keys.PENDING_POST_UPDATE_SIGN_OUT]
        // When the sign-out is not due, the flag stays stored so a later launch on a build at or
        // past the target can still consume it.
        if (!postUpdateSignOutDue(flag, runningVersionCode)) return false
        context.dataStore.edit { it.remove(Keys.PENDING_POST_UPDATE_SIGN_OUT) }
        return true
    }

    /** Persist whether a logout clear is pending. */
    suspend fun setPendingLogoutClear(pending: Boolean) {
        context.dataStore.edit {
            if (pending) it[Keys.PENDING_LOGOUT_CLEAR] = "yes"
            else it.remove(Keys.PENDING_LOGOUT_CLEAR)
        }
    }

    suspend fun isPendingLogoutClear(): Boolean =
        context.dataStore.data.first()[Keys.PENDING_LOGOUT_CLEAR] == "yes"

    /** Persist whether a tenant switch is pending. */
    suspend fun setTenantSwitchPending(pending: Boolean) {
        context.dataStore.edit {
            if (pending) it[Keys.TENANT_SWITCH_PENDING] = "yes"
            else it.remove(Keys.TENANT_SWITCH_PENDING)
        }
    }

    suspend fun isTenantSwitchPending(): Boolean =
        context.dataStore.data.first()[Keys.TENANT_SWITCH_PENDING] == "yes"

    suspend fun getSignedInUserId(): Long? = context.dataStore.data.first()[Keys.SIGNED_IN_USER_ID]

    suspend fun setSignedInUserId(userId: Long?) {
        context.dataStore.edit {
            if (userId != null) it[Keys.SIGNED_IN_USER_ID] = userId
            else it.remove(Keys.SIGNED_IN_USER_ID)
        }
    }

    companion object {
        /** True when the running build has reached the flag's target or the flag is not a number. */
        fun postUpdateSignOutDue(flag: String?, runningVersionCode: Int): Boolean {
            if (flag == null) return false
            // A non-numeric flag counts as due, so consume removes it instead of leaving an
            // unreadable value stored for good.
            val target = flag.toIntOrNull() ?: return true
            // For example, flag "60" with running 61 is due, and flag "62" with running 61 is not.
            return runningVersionCode >= target
        }
    }
}
