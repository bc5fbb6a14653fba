/*
 * Moshi adapters that read loosely typed backend values as Boolean, Int or a list of barcodes. The
 * two qualified objects and the unqualified factory share the two private readers at the bottom,
 * so a flag or number reads the same with or without @LenientBoolean or @LenientInt. Writing emits
 * only the plain JSON forms, whatever form the value was read from.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import java.lang.reflect.Type

/**
 * The backend sends flags as true/false, 0/1 or "0"/"1"/"true"/"false", and numbers now and then
 * as strings. These adapters read all of those forms; RetrofitClient.moshi() adds them ahead of
 * KotlinJsonAdapterFactory.
 */

/** `@LenientBoolean Boolean?`: null stays null; an unreadable string reads as null. */
object LenientBooleanAdapter {
    @FromJson @LenientBoolean
    fun fromJson(reader: JsonReader): Boolean? = readLenientBoolean(reader)

    @ToJson
    fun toJson(writer: JsonWriter, @LenientBoolean value: Boolean?) {
        // A null Boolean is written as JSON null, not as false.
        writer.value(value)
    }
}

/** `@LenientInt Int?` from numbers, numeric strings or booleans (true = 1). */
object LenientIntAdapter {
    @FromJson @LenientInt
    fun fromJson(reader: JsonReader): Int? = readLenientInt(reader)

    @ToJson
    fun toJson(writer: JsonWriter, @LenientInt value: Int?) {
        writer.value(value)
    }
}

/** `@BarcodeList List<String>?` from an array of strings and/or `{barcode: ...}` objects. */
object BarcodeListAdapter {
    @FromJson @BarcodeList
    fun fromJson(reader: JsonReader): List<String>? {
        // Anything but an array, JSON null included, is consumed and read as null, so the reader
        // still moves past the value.
        if (reader.peek() != JsonReader.Token.BEGIN_ARRAY) {
            reader.skipValue()
            return null
        }
        val barcodes = mutableListOf<String>()
        reader.beginArray()
        while (reader.hasNext()) {
            when (reader.peek()) {
                // A numeric barcode keeps its digits as text, e.g. 4006381 becomes "4006381".
                JsonReader.Token.STRING, JsonReader.Token.NUMBER -> barcodes.add(reader.nextString())
                JsonReader.Token.BEGIN_OBJECT -> {
                    var barcode: String? = null
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Only a string barcode member is kept. Numeric barcodes and other members
                        // are skipped, a later string barcode replaces an earlier one, and an
                        // object without one adds nothing.
                        if (reader.nextName() == "barcode" && reader.peek() == JsonReader.Token.STRING) {
                            barcode = reader.nextString()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                    barcode?.let { barcodes.add(it) }
                }
                else -> reader.skipValue()
            }
        }
        // An empty array gives an empty list rather than null.
        reader.endArray()
        return barcodes
    }

    @ToJson
    fun toJson(writer: JsonWriter, @BarcodeList value: List<String>?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        // Barcodes are always written as plain strings, never in the object form.
        writer.beginArray()
        value.forEach { writer.value(it) }
        writer.endArray()
    }
}

/** Unqualified Boolean and Int fields, read leniently like the qualified ones. */
object LenientPrimitives : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Any qualifier annotation defers to another adapter, such as the @LenientBoolean and
        // @LenientInt ones above.
        if (annotations.isNotEmpty()) return null
        return when (type) {
            // Matches both Boolean and Boolean?, which reach Moshi as the primitive and the boxed
            // Java type.
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> object : JsonAdapter<Boolean>() {
                override fun fromJson(reader: JsonReader): Boolean? = readLenientBoolean(reader)
                override fun toJson(writer: JsonWriter, value: Boolean?) { writer.value(value) }
            }
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> object : JsonAdapter<Int>() {
                override fun fromJson(reader: JsonReader): Int? = readLenientInt(reader)
                override fun toJson(writer: JsonWriter, value: Int?) { writer.value(value) }
            }
            else -> null
        }
    }
}

/**
 * Examples: 2 or "1" gives true, " False " or "" gives false, "yes" gives null, and an array or
 * object is skipped and gives null.
 */
private fun readLenientBoolean(reader: JsonReader): Boolean? = when (reader.peek()) {
    JsonReader.Token.NULL -> reader.nextNull<Boolean>()
    JsonReader.Token.BOOLEAN -> reader.nextBoolean()
    JsonReader.Token.NUMBER -> reader.nextDouble() != 0.0
    JsonReader.Token.STRING -> when (val s = reader.nextString().trim().lowercase()) {
        "true" -> true
        "false", "" -> false
        else -> s.toDoubleOrNull()?.let { it != 0.0 }
    }
    else -> {
        reader.skipValue()
        null
    }
}

private fun readLenientInt(reader: JsonReader): Int? = when (reader.peek()) {
    JsonReader.Token.NULL -> reader.nextNull<Int>()
    JsonReader.Token.BOOLEAN -> if (reader.nextBoolean()) 1 else 0
    JsonReader.Token.NUMBER, JsonReader.Token.STRING -> when (val s = reader.nextString().trim().lowercase()) {
        "true" -> 1
        "false" -> 0
        else -> s.toDoubleOrNull()?.toInt()
    }
    else -> {
        reader.skipValue()
        null
    }
}
