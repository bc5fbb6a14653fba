/*
 * Checks a server for a newer build of this app, downloads its APK into app-specific external
 * storage and opens the system installer on it. checkForUpdate reads a JSON descriptor and returns
 * a version, a download URL and an optional SHA-256, which the caller passes to download. download
 * writes a .part file, checks its length, then runs problemWith to check the hash, package name
 * and version, and only then renames it to the fixed cached name. install records a pending
 * sign-out in ServerConfigStore before starting the installer, and discardInstalledUpdate later
 * removes files that are no longer newer than the running build.
 */
package co.misaro.betterpos.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import co.misaro.betterpos.BuildConfig
import co.misaro.betterpos.data.prefs.ServerConfigStore

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * readArchive and httpClient are constructor parameters with defaults, so archive parsing and
 * networking can be swapped out; by default readArchive is archiveIdentity.
 */
class AppUpdateManager(
    private val context: Context,
    private val serverConfigStore: ServerConfigStore,
    private val readArchive: (File) -> Pair<String, Long>? = { file -> archiveIdentity(context, file) },
    private val httpClient: OkHttpClient = defaultClient(),
) {
    suspend fun checkForUpdate(serverUrl: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val base = serverUrl.trimEnd('/')
            val request = Request.Builder().url("$base/posapk-production-version").build()
            // use closes the response on every path, including the early return that leaves the
            // whole withContext block.
            val body = httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext UpdateCheckResult(
                        updateAvailable = false,
                        error = "Version check failed: HTTP ${response.code}",
                    )
                }
                response.body?.string()
            }
            if (body.isNullOrBlank()) {
                return@withContext UpdateCheckResult(
                    updateAvailable = false,
                    error = "Version check returned an empty response.",
                )
            }

            val json = JSONObject(body)
            // A missing versionCode becomes -1, and a blank sha256 becomes null, which later skips
            // the hash check rather than failing it.
            val versionCode = json.optInt("versionCode", -1)
            val versionName = json.optString("versionName", "")
            val urlField = json.optString("url", "")
            val sha256 = json.optString("sha256", "").ifBlank { null }
            if (versionCode < 0 || urlField.isBlank()) {
                return@withContext UpdateCheckResult(
                    updateAvailable = false,
                    error = "Version check returned an unexpected format.",
                )
            }

            val downloadUrl = if (urlField.startsWith("http")) {
                urlField
            } else {
                "${base}/${urlField.trimStart('/')}"
            }

            // An equal versionCode counts as no update; only a strictly larger code is offered.
            val updateAvailable = versionCode > BuildConfig.VERSION_CODE
            UpdateCheckResult(
                updateAvailable = updateAvailable,
                latestVersionName = versionName,
                latestVersionCode = versionCode,
                downloadUrl = downloadUrl,
                expectedSha256 = sha256,
            )
        } catch (e: Exception) {
            // Network errors and JSON parse errors from a malformed body land here and are
            // reported as a result, not thrown.
            UpdateCheckResult(
                updateAvailable = false,
                error = e.message ?: "Unknown error checking for updates",
            )
        }
    }

    suspend fun download(
        downloadUrl: String,
        expectedSha256: String?,
        versionCode: Int,
        versionName: String,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        val dir = context.getExternalFilesDir(null)
            ?: return@withContext DownloadResult(error = "No storage for the update.")
        val finalFile = File(dir, APK_NAME)

        // Reuse a previously finished download, but only if it still passes verification;
        // otherwise it is fetched again.
        if (finalFile.exists() &&
            problemWith(finalFile, expectedSha256, versionCode) == null
        ) {
            return@withContext DownloadResult(
                update = ReadyUpdate(finalFile, versionCode, versionName),
            )
        }

        // Bytes go to a separate .part file, so update.apk only ever holds a fully written and
        // verified download.
        val partFile = File(dir, "$APK_NAME.part")
        try {
            val request = Request.Builder().url(downloadUrl).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext DownloadResult(
                        error = "Download failed: HTTP ${response.code}",
                    )
                }
                val responseBody = response.body
                    ?: return@withContext DownloadResult(error = "Download failed: empty response body")
                // OkHttp reports -1 when the length is unknown, which becomes null and disables
                // the completeness check.
                val expectedLength = responseBody.contentLength().takeIf { it >= 0 }

                var bytesWritten = 0L
                partFile.outputStream().use { output ->
                    responseBody.byteStream().use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            bytesWritten += read
                        }
                    }
                }

                // For example, a connection dropped after 900 of 1000 announced bytes is rejected
                // here instead of reaching verification.
                if (expectedLength != null && bytesWritten != expectedLength) {
                    partFile.delete()
                    return@withContext DownloadResult(
                        error = "Download incomplete ($bytesWritten of $expectedLength bytes received).",
                    )
                }

                // Verify both the bytes and the identity before this file goes anywhere near an installer.
                problemWith(partFile, expectedSha256, versionCode)?.let { rejected ->
                    partFile.delete()
                    return@withContext rejected
                }

                // Same filename every time, so the old copy is removed before the rename.
                finalFile.delete()
                // renameTo signals failure by returning false rather than throwing, so the .part
                // file is cleaned up by hand.
                if (!partFile.renameTo(finalFile)) {
                    partFile.delete()
                    return@withContext DownloadResult(error = "The update could not be saved.")
                }

                DownloadResult(update = ReadyUpdate(finalFile, versionCode, versionName))
            }
        } catch (e: Exception) {
            // Any exception, including a read timeout mid-stream, removes the partial file so the
            // next attempt starts fresh.
            partFile.delete()
            DownloadResult(error = e.message ?: "Unknown error downloading the update")
        }
    }

    /**
     * Why a downloaded or cached file must be rejected, or null when it checks out.
     * [expectedSha256] is matched case-insensitively.
     */
    private fun problemWith(
        file: File,
        expectedSha256: String?,
        serverVersionCode: Int,
    ): DownloadResult? {
        // The hash is checked before the archive is parsed; sha256Of yields lowercase hex, so
        // ignoreCase lets an uppercase expected value match.
        if (expectedSha256 != null &&
            !sha256Of(file).equals(expectedSha256, ignoreCase = true)
        ) {
            return DownloadResult(
                error = "The downloaded update failed integrity verification — it may be corrupted.",
            )
        }

        // A null from readArchive means the package manager could not parse the file as an APK.
        val (packageName, versionCode) = readArchive(file)
            ?: return DownloadResult(error = "The downloaded file is not an Android app.")

        // Package name first, so another app's bytes get a distinct diagnostic.
        if (packageName != context.packageName) {
            // Identity mismatches set retrySoon to false, since downloading the same file again
            // would give the same result.
            return DownloadResult(
                error = "The downloaded app is $packageName, not this app (${context.packageName}).",
                retrySoon = false,
            )
        }
        // A serverVersionCode of 0 or below skips the exact match; with 42 offered, an archive
        // reporting 41 is rejected here.
        if (serverVersionCode > 0 && versionCode != serverVersionCode.toLong()) {
            return DownloadResult(
                error = "The downloaded app is version $versionCode, not the $serverVersionCode offered.",
                retrySoon = false,
            )
        }
        // Even an archive matching the offered version must still be newer than the running build,
        // which also catches a stale cached file.
        if (versionCode <= BuildConfig.VERSION_CODE) {
            return DownloadResult(
                error = "The downloaded app (version $versionCode) is not newer than this one.",
                retrySoon = false,
            )
        }
        return null
    }

    // Returns null once the installer activity has been started, or an error message;
    // getUriForFile throws if the file is not under a path the FileProvider exposes, and that is
    // caught below.
    suspend fun install(update: ReadyUpdate): String? {
        return try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                update.file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and
                // FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Persisted before the installer is started, since installing the update replaces this process.
            serverConfigStore.setPendingPostUpdateSignOut(update.versionCode)
            // startActivity is called on the main thread, while the preference write before it
            // runs on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                context.startActivity(intent)
            }
            null
        } catch (e: Exception) {
            e.message ?: "The installer could not be opened."
        }
    }

    /**
     * Always deletes a leftover `.part` download. The cached update itself is deleted when it
     * can't be read as an app or is not newer than this build, i.e. it has been installed.
     */
    suspend fun discardInstalledUpdate() {
        withContext(Dispatchers.IO) {
            val dir = context.getExternalFilesDir(null) ?: return@withContext
            File(dir, "$APK_NAME.part").delete()
            val finalFile = File(dir, APK_NAME)
            if (!finalFile.exists()) return@withContext

            val archiveVersionCode = readArchive(finalFile)?.second

            // An unreadable archive yields null and is deleted, as is one whose version is not
            // above the running build.
            if (archiveVersionCode == null || archiveVersionCode <= BuildConfig.VERSION_CODE) {
                finalFile.delete()
            }
        }
    }

    companion object {
        private const val APK_NAME = "update.apk"

        /**
         * Connection setup is limited to 10 seconds, and the read timeout applies to each read
         * rather than the whole transfer, so large downloads are not cut off.
         */
        private fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        private fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, so a digest is always 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Reads the package name and versionCode of an APK file, or null if it can't be parsed. */
        fun archiveIdentity(context: Context, file: File): Pair<String, Long>? {
            // From API 33 the PackageInfoFlags overload is used; the int-flags overload is
            // deprecated there.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    file.path,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(file.path, 0)
            } ?: return null
            // longVersionCode exists from API 28; older devices widen the int versionCode so both
            // branches yield a Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            return packageInfo.packageName to versionCode
        }
    }
}
