package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json
import kotlin.math.floor

/**
 * Token payload holding the plain text token and the raw access token.
 *
 * `tokenable_id` lives inside `accessToken`, which is kept untyped; the id is
 * pulled out via `userId()`, which accepts either a numeric or a String
 * representation.
 */
data class TokenPayload(
    @Json(name = "plainTextToken") val plainTextToken: String,
    val accessToken: Any? = null,
) {
    /**
     * Only a whole, finite, positive number or numeric string gives an id, so 42.0 gives 42, while
     * 42.5, "0" and "abc" give null.
     */
    fun userId(): Long? {
        // Null when accessToken is not a map, or has no tokenable_id.
        val raw = (accessToken as? Map<*, *>)?.get("tokenable_id") ?: return null
        return when (raw) {
            is Number -> raw.toDouble().takeIf { it.isFinite() && it == floor(it) && it > 0 }?.toLong()
            is String -> raw.trim().toLongOrNull()?.takeIf { it > 0 }
            else -> null
        }
    }
}
