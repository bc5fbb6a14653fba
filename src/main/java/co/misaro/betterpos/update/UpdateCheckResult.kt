package co.misaro.betterpos.update

import co.misaro.betterpos.BuildConfig

/**
 * Only updateAvailable must be given; latestVersionCode defaults to -1 and nullable fields to
 * null.
 */
data class UpdateCheckResult(
    val updateAvailable: Boolean,
    val currentVersionName: String = BuildConfig.VERSION_NAME,
    val latestVersionName: String? = null,
    val latestVersionCode: Int = -1,
    val downloadUrl: String? = null,
    /** Expected SHA-256 of the release APK, or `null` if absent. */
    val expectedSha256: String? = null,
    /** Why the check failed, or `null`. */
    val error: String? = null,
)
