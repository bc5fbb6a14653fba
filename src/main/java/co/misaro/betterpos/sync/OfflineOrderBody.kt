package co.misaro.betterpos.sync

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import java.io.IOException

/**
 * Converts the bridge's offline payload to and from the queue storage format.
 *
 * The bridge hands the app `{ "order_body": <order object>, "created_at": <wall time> }`
 * when saving an order offline. The outer object is only an envelope; the order itself is
 * the nested `order_body`. It is kept in storage as `{ "raw_order": <inner> }`, the nested
 * body preserved byte-for-byte rather than re-serialized.
 *
 * Nothing here is parsed into a data class: the inner body is opaque and is passed through
 * verbatim.
 */
object OfflineOrderBody {
    private const val RAW_KEY = "raw_order"

    /**
     * The sync body the bridge saved: `order_body`, stamped with the envelope's `created_at`.
     *
     * Returns null when the payload is not usable, i.e. there is no `order_body` object.
     */
    @Throws(IOException::class)
    fun fromBridgePayload(payloadJson: String): String? {
        val reader = JsonReader.of(Buffer().writeUtf8(payloadJson))
        var body: String? = null
        var createdAt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "order_body" -> if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                    // nextSource hands over the object's raw bytes, so number formatting, key
                    // order and whitespace stay exactly as the bridge sent them.
                    body = reader.nextSource().use { it.readUtf8() }
                } else {
                    reader.skipValue()
                }

                "created_at" -> if (reader.peek() == JsonReader.Token.STRING) {
                    createdAt = reader.nextString()
                } else {
                    reader.skipValue()
                    // When `created_at` appears more than once, the last occurrence decides, so a
                    // later non-string value cancels an earlier string.
                    createdAt = null
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Also null when `order_body` is present but not an object, such as null or an array.
        if (body == null) return null
        // Only a server wall-time is accepted; any other value leaves the body without
        // a `created_at` at all.
        val trusted = createdAt?.takeIf(::isWallTime)
        return withSaleTime(body, trusted)
    }

    /**
     * `order_body` with `created_at` and `updated_at` removed and, when given, `created_at`
     * set to [createdAt].
     *
     * Every other field is copied byte-for-byte by streaming it into a buffer rather than
     * parsing it into a tree.
     */
    @Throws(IOException::class)
    private fun withSaleTime(body: String, createdAt: String?): String {
        val buffer = Buffer()
        val writer = JsonWriter.of(buffer)
        val reader = JsonReader.of(Buffer().writeUtf8(body))

        writer.beginObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "created_at" || name == "updated_at") {
                reader.skipValue()
                continue
            }
            writer.name(name)
            // Writing a source emits the value's raw JSON as is; nothing is decoded and
            // re-encoded.
            reader.nextSource().use { writer.value(it) }
        }
        reader.endObject()
        // The stamped `created_at` always comes last, after every copied field.
        if (createdAt != null) writer.name("created_at").value(createdAt)
        writer.endObject()
        writer.close()
        return buffer.readUtf8()
    }

    /** Matches `yyyy-MM-dd HH:mm:ss`. */
    private fun isWallTime(value: String): Boolean =
        value.matches(Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}$"""))

    fun wrap(rawOrder: String): String {
        val buffer = Buffer()
        val writer = JsonWriter.of(buffer)
        writer.beginObject()
        writer.name(RAW_KEY)
        // The order is written as raw JSON, not as a quoted string, so rawOrder must already be a
        // JSON value.
        writer.value(Buffer().writeUtf8(rawOrder))
        writer.endObject()
        writer.close()
        return buffer.readUtf8()
    }

    /** The wrapped raw order, or null when the payload holds no `raw_order` object. */
    @Throws(IOException::class)
    fun unwrap(queuePayload: String): String? {
        val reader = JsonReader.of(Buffer().writeUtf8(queuePayload))
        // A payload that is not an object yields null instead of throwing.
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) return null

        reader.beginObject()
        while (reader.hasNext()) {
            // The first `raw_order` holding an object wins; a non-object `raw_order` is skipped
            // and the search goes on.
            if (reader.nextName() == RAW_KEY && reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                return reader.nextSource().use { it.readUtf8() }
            }
            reader.skipValue()
        }
        return null
    }
}
