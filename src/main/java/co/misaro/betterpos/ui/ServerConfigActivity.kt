package co.misaro.betterpos.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.BuildConfig
import co.misaro.betterpos.R
import co.misaro.betterpos.databinding.ActivityServerConfigBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Server configuration screen.
 *
 * - On launch: reads the stored server URL. If a URL is already stored,
 *   navigates directly to [MainActivity].
 * - If no URL is stored, populates the field with the default server URL
 *   and auto-connects (pre-fill + attempt).
 * - If the connection fails, shows an error inline and lets the user correct
 *   the URL.
 */
class ServerConfigActivity : AppCompatActivity() {

    companion object {
        /** System property naming the first-run default server URL. */
        const val DEFAULT_SERVER_URL_PROPERTY = "betterpos.defaultServerUrl"
    }

    private lateinit var binding: ActivityServerConfigBinding
    private val app: BetterPosApplication by lazy { application as BetterPosApplication }

    // Short-timeout OkHttpClient used only for reachability checks
    private val reachabilityClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must call installSplashScreen() before super.onCreate()
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityServerConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // App name + version shown below the card.
        binding.versionTextView.text =
            getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME

        lifecycleScope.launch {
            val stored = app.serverConfigStore.getServerUrl()
            if (!stored.isNullOrBlank()) {
                // URL already stored — navigate to main
                openMainActivity()
                return@launch
            }

            // No stored URL — pre-fill with default and attempt to connect. The system property
            // points a run at another server; the build's default server is the fallback.
            val defaultUrl = System.getProperty(DEFAULT_SERVER_URL_PROPERTY) ?: BuildConfig.DEFAULT_SERVER_URL
            if (defaultUrl.isNotBlank()) {
                binding.serverUrlEditText.setText(defaultUrl)
                attemptConnect()
            }
        }

        binding.connectButton.setOnClickListener {
            attemptConnect()
        }
    }

    private fun attemptConnect() {
        val rawUrl = binding.serverUrlEditText.text?.toString()?.trim().orEmpty()
        if (rawUrl.isEmpty()) {
            showError(getString(R.string.server_config_error_empty))
            return
        }

        val normalizedUrl = normalizeUrl(rawUrl)
        setLoading(true)

        lifecycleScope.launch {
            val reachable = withContext(Dispatchers.IO) {
                isServerReachable(normalizedUrl)
            }
            setLoading(false)

            if (reachable) {
                app.serverConfigStore.setServerUrl(normalizedUrl)
                openMainActivity()
            } else {
                showError(getString(R.string.server_config_error_unreachable))
            }
        }
    }

    /**
     * Trims trailing slashes and prepends `http://` if no scheme is present.
     */
    private fun normalizeUrl(input: String): String {
        val trimmed = input.trimEnd('/')
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "http://$trimmed"
        }
    }

    /**
     * Attempts an OkHttp GET to the given URL with a 5-second timeout.
     * Returns true if the response code is in 200..499 (a 4xx still
     * means the server is reachable). Returns false on any exception.
     */
    fun isServerReachable(url: String): Boolean {
        return try {
            val request = Request.Builder().url(url).get().build()
            reachabilityClient.newCall(request).execute().use { response ->
                response.code in 200..499
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.connectButton.isEnabled = !loading
        if (loading) binding.errorTextView.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.errorTextView.text = message
        binding.errorTextView.visibility = View.VISIBLE
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
