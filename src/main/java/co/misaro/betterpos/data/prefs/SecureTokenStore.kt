package co.misaro.betterpos.data.prefs

import android.content.Context

/**
 * Holds the native bearer token from the token exchange. null means the app is not signed in
 * natively. Not suspend: RetrofitClient's interceptor reads it on every request.
 */
class SecureTokenStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun setToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val PREFS_NAME = "betterpos_token_prefs"
        const val KEY_TOKEN = "token"
    }
}
