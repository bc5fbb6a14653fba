package co.misaro.betterpos.data.prefs

import android.content.Context

/**
 * The web sign-in's username and password, kept for the sign-in page's autofill
 * (AndroidCredentials bridge). Called synchronously from the WebView's bridge thread.
 */
class SavedCredentialsStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasCredentials(): Boolean = getUsername() != null

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun save(username: String, password: String) {
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply()
    }

    private companion object {
        const val PREFS_NAME = "betterpos_credentials_prefs"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
    }
}
