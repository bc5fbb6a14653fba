package co.misaro.betterpos.sync

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import java.io.IOException
import kotlin.math.roundToLong

/**
 * The rules behind offline product writes: the sale pricing rule the tablet settles by while no
 * connection is available, the field validation it runs before saving locally, and the rewrite
 * of a raw order save so it refers to the server's ids.
 */
object OfflineProducts {

    /**
     * The prices a product settles on.
     *
     * @param salePrice the price sold at
     * @param gross the price with tax
     * @param net the price without tax
     * @param tax the tax that separates [gross] from [net]
     */
    data class Prices(
        val salePrice: Double,
        val gross: Double,
        val net: Double,
        val tax: Double,
    )

    /**
     * Rounds to nine decimal places, so the gross, the net and the tax describe the same amount.
     */
    private fun roundToNineDecimals(value: Double): Double =
        (value * 1_000_000_000.0).roundToLong() / 1_000_000_000.0

    /**
     * The prices for a sale at [keyedPrice], under the given tax rate.
     *
     * With no rate, every price is the keyed price and the tax is zero. Inclusive: the keyed
     * price is the sale price and the gross, and the net is worked back out of it. Exclusive:
     * the keyed price is the net, and the rate is added on top for the sale price and the gross.
     *
     * @param keyedPrice the price the cashier keyed in and that is on screen
     * @param rate the tax rate, or `null` when there is none (the net is then the gross)
     * @param inclusive true when the keyed price already includes the tax
     */
    fun salePrices(keyedPrice: Double, rate: Double?, inclusive: Boolean): Prices {
        // A NaN price throws from roundToLong. Magnitudes past about 9.22e9 come back clamped to
        // Long.MAX_VALUE / 1e9.
        val keyed = roundToNineDecimals(keyedPrice)
        if (rate == null) {
            return Prices(keyed, keyed, keyed, 0.0)
        }
        return if (inclusive) {
            // The rate is a percentage. Example: keyed 118 at rate 18 gives 118 / 118 = 1, then
            // net 100 and tax 18.
            val net = roundToNineDecimals(roundToNineDecimals(keyed / (rate + 100.0)) * 100.0)
            Prices(keyed, keyed, net, roundToNineDecimals(keyed - net))
        } else {
            // Example: keyed 100 at rate 18 gives 100 / 100 = 1 × 118, so gross 118 and tax 18.
            val gross = roundToNineDecimals(roundToNineDecimals(keyed / 100.0) * (rate + 100.0))
            Prices(gross, gross, keyed, roundToNineDecimals(gross - keyed))
        }
    }

    /**
     * Why a saved edit must not be written locally, or null when it may be. Only the fields
     * named in [changed] are checked.
     *
     * @param name the name field, as typed
     * @param stockChange the amount the stock would change by, or null when it is unchanged
     * @param stockAfter the stock the product would hold, when the change is known
     * @param barcodeTaken whether another product is registered under the barcode
     * @param aliasTaken the first extra barcode another product is registered under, if any
     */
    fun checkEdit(
        changed: Set<String>,
        name: String?,
        sellingPrice: Double?,
        purchasePrice: String?,
        mrp: String?,
        stockChange: Double?,
        categoryKnown: Boolean,
        barcodeTaken: Boolean,
        aliasTaken: String?,
        stockAfter: Double?,
        allowNegative: Boolean,
    ): String? {
        // A change of unit or of weight mode cannot be saved offline.
        if (changed.contains("unit_id") || changed.contains("is_weight_product")) {
            // This is checked before every other field, so it is the only message while either key
            // is changed.
            return "Changing the size or switching between Normal and Weight / Loose needs a " +
                "connection. Save your other changes now and change that once the internet is back."
        }
        val nameProblem = changed.contains("name") && (name.isNullOrBlank() || name.trim().length > 255)
        if (nameProblem) return "Enter the product name."
        val categoryProblem = changed.contains("category_id") && !categoryKnown
        if (categoryProblem) return "Choose a category."
        // A blank amount is allowed. Text that does not parse, or parses below zero, is refused.
        val amountProblem: (String?) -> Boolean = { value ->
            !value.isNullOrBlank() && value.trim().toDoubleOrNull().let { it == null || it < 0 }
        }
        // The first matching rule wins, so only one reason is ever reported.
        return when {
            changed.contains("selling_price") &&
                (sellingPrice == null || sellingPrice.isNaN() || sellingPrice < 0) ->
                "Enter a valid selling price."
            changed.contains("purchase_price") && amountProblem(purchasePrice) ->
                "Enter a valid purchase price."
            changed.contains("mrp") && amountProblem(mrp) ->
                "Enter a valid MRP."
            changed.contains("current_stock") &&
                (stockChange == null || stockChange.isNaN()) ->
                "Enter a valid current stock."
            // With stockAfter unknown, the below-zero rule is skipped.
            changed.contains("current_stock") &&
                stockAfter != null && stockAfter < 0 && !allowNegative ->
                "The stock cannot go below zero."
            changed.contains("barcode") && barcodeTaken ->
                "This barcode is already assigned to another product."
            changed.contains("additional_barcodes") && aliasTaken != null ->
                "The barcode \"$aliasTaken\" is already assigned to another product."
            else -> null
        }
    }

    /**
     * Why a product must not be written locally, or null when it may be.
     */
    fun checkPayload(
        name: String?,
        sellingPrice: Double?,
        currentStock: Double?,
        categoryKnown: Boolean,
        unitKnown: Boolean,
        barcodeTaken: Boolean,
        allowNegative: Boolean,
    ): String? = when {
        name.isNullOrBlank() -> "Enter the product name."
        // After the previous line, name is non-null here. Names are limited to 255 characters once
        // trimmed.
        name.trim().length > 255 -> "Enter the product name."
        !categoryKnown -> "Choose a category."
        !unitKnown -> "Choose a unit."
        sellingPrice == null || sellingPrice.isNaN() || sellingPrice < 0 -> "Enter a valid selling price."
        // A missing stock is refused even when negative stock is allowed.
        currentStock == null || currentStock.isNaN() || (currentStock < 0 && !allowNegative) -> "Enter a valid current stock."
        barcodeTaken -> "This barcode is already assigned to another product."
        else -> null
    }

    /**
     * Raw order saves can reference a product that was created offline. Rewrites the negative
     * (local) `product_id` / `unit_quantity_id` refs in the body's products to the server's ids,
     * or reports [Remap.Waiting] while a referenced product is not on the server yet.
     */
    @Throws(IOException::class)
    fun remapOrderBody(body: String, resolve: (Long) -> Resolution?): Remap {
        // Without a colon followed by a minus sign, there is no negative id to rewrite, and the
        // body is returned as is.
        if (!body.contains(":-") && !body.contains(": -")) return Remap.Done(body, 0)

        val reader = JsonReader.of(Buffer().writeUtf8(body))
        val out = Buffer()
        val writer = JsonWriter.of(out)
        var changed = 0

        // The body must be a JSON object, or beginObject throws.
        reader.beginObject()
        writer.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            writer.name(key)
            // Keys other than an array under "products" are copied untouched.
            if (key != "products" || reader.peek() != JsonReader.Token.BEGIN_ARRAY) {
                reader.copyRawJsonValueInto(writer)
                continue
            }

            reader.beginArray()
            writer.beginArray()
            while (reader.hasNext()) {
                // Array entries that are not objects are copied raw.
                if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
                    reader.copyRawJsonValueInto(writer)
                    continue
                }

                // Each field is kept as its raw JSON text.
                val raw = linkedMapOf<String, String>()
                reader.beginObject()
                // Each field is read as raw JSON text and written back verbatim, so numbers,
                // strings and nested values pass through unparsed. A repeated key keeps its first
                // position but the later value.
                while (reader.hasNext()) raw[reader.nextName()] = reader.nextSource().use { it.readUtf8() }
                reader.endObject()

                // toLongOrNull reads only an unquoted number, so an id sent as a quoted string is
                // never treated as local.
                val localProductId = raw["product_id"]?.toLongOrNull()
                val localUnitQuantityId = raw["unit_quantity_id"]?.toLongOrNull()
                // A negative product_id wins. A negative unit_quantity_id alone is also looked up,
                // using its own value.
                val localRef =
                    if (localProductId != null && localProductId < 0) localProductId
                    else if (localUnitQuantityId != null && localUnitQuantityId < 0) localUnitQuantityId
                    else null

                if (localRef != null) {
                    val resolved = resolve(localRef)
                    if (resolved == null || !resolved.onServer) {
                        // The first unresolved product stops the whole rewrite. The caller gets no
                        // partly remapped body.
                        return Remap.Waiting(resolved?.name ?: "a product created offline")
                    }
                    // onServer has already required both ids to be non-null, so these never write
                    // the text "null".
                    raw["product_id"] = resolved.productId.toString()
                    raw["unit_quantity_id"] = resolved.unitQuantityId.toString()
                    // unit_id is set only when known. A key the item lacked is appended after its
                    // other fields.
                    resolved.unitId?.let { raw["unit_id"] = it.toString() }
                    changed++
                }

                writer.beginObject()
                raw.forEach { (name, value) ->
                    writer.name(name)
                    writer.valueSink().use { sink -> sink.writeUtf8(value) }
                }
                writer.endObject()
            }
            reader.endArray()
            writer.endArray()
        }
        reader.endObject()
        writer.endObject()
        writer.close()

        // With nothing rewritten, the original text is returned, so its formatting survives the
        // round trip.
        return Remap.Done(if (changed == 0) body else out.readUtf8(), changed)
    }

    @Throws(IOException::class)
    private fun JsonReader.copyRawJsonValueInto(writer: JsonWriter) {
        val value = nextSource().use { source -> source.readUtf8() }
        writer.valueSink().use { sink -> sink.writeUtf8(value) }
    }

    sealed class Remap {
        data class Done(val body: String, val changed: Int) : Remap()
        data class Waiting(val productName: String) : Remap()
    }

    /**
     * Resolves an offline-created product for remapping inside a save.
     *
     * @param name the product's name, for the waiting message
     * @param productId the server's product id, null while the product is still local
     * @param unitQuantityId the server's stock-row id, null while still local
     * @param unitId the product's size id, for payloads that carry it
     */
    data class Resolution(
        val name: String,
        val productId: Long?,
        val unitQuantityId: Long?,
        val unitId: Long?,
    ) {
        /**
         * A product counts as on the server only once both of its server ids are known.
         */
        val onServer: Boolean get() = productId != null && unitQuantityId != null
    }

    /**
     * Turns the edits the server refused into a notice naming the products and, for a single
     * one, the reason.
     *
     * @param refused the product names, each paired with the server's reason if any
     * @return the notice to show the keeper, or null when nothing was refused
     */
    fun refusedEditsNotice(refused: List<Pair<String, String?>>): String? {
        if (refused.isEmpty()) return null
        if (refused.size == 1) {
            // A blank name reads as "a product".
            val name = refused[0].first.ifBlank { "a product" }
            // Trailing periods and spaces are dropped because the reason is set inside
            // parentheses. A reason left empty is omitted.
            val reason = refused[0].second?.trimEnd('.', ' ')?.takeIf { it.isNotEmpty() }
            val because = if (reason != null) " ($reason)" else ""
            return "⚠ The server refused the edit of \u201c$name\u201d made on this tablet$because " +
                "— open it in Edit Item and save it again"
        }
        // The preview lists distinct names, but the count uses every entry. Example: five refusals
        // over four names read "5 product edits (A, B, C…)".
        val names = refused.map { it.first.ifBlank { "a product" } }.distinct()
        val preview = names.take(3).joinToString(", ") + if (names.size > 3) "…" else ""
        return "⚠ The server refused ${refused.size} product edits made on this tablet " +
            "($preview) — open each in Edit Item and save it again"
    }

    /**
     * Everything a keeper can change about an existing product offline.
     *
     * @param name the amended name, or null when it is unchanged
     * @param barcode the amended barcode; null when unchanged or cleared
     * @param previousBarcode the barcode being replaced, named only along with [barcode]
     * @param categoryId the amended category, or null when unchanged
     * @param taxGroupId the tax group of the amended category, named only along with [categoryId]
     * @param taxType `"inclusive"` or `"exclusive"` when an edit prices the product itself
     * @param prices the prices an edit settled on, or null when it does not alter the sale price
     * @param mrpChanged whether the edit touched the MRP
     * @param mrp the amended MRP, or null
     * @param stockChange the amount the stock changed by
     * @param aliases the amended full set of extra barcodes, or null when unchanged
     */
    data class EditChanges(
        val name: String? = null,
        val barcode: String? = null,
        val previousBarcode: String? = null,
        val categoryId: Long? = null,
        val taxGroupId: Long? = null,
        val taxType: String? = null,
        val prices: Prices? = null,
        val mrpChanged: Boolean = false,
        val mrp: Double? = null,
        val stockChange: Double = 0.0,
        val aliases: List<String>? = null,
    )

    /**
     * Reads an edit sheet's save into the changes it makes to the product.
     *
     * @param changed the keys the keeper edited
     * @param name the name field, as typed
     * @param barcode the barcode field, as typed
     * @param currentBarcode the product's present barcode, for spotting a change
     * @param categoryId the category the keeper chose
     * @param categoryTaxGroupId the tax group of [categoryId]
     * @param sellingPrice the keyed selling price
     * @param displayedPrice the selling price read off the row, for when the keeper keyed nothing
     * @param rate the tax rate of the tax charged, or null when there is none
     * @param inclusive whether the keyed price includes the tax
     * @param mrp the MRP field
     * @param stockChange the keeper's adjustment
     * @param aliases the keeper's full set of extra barcodes
     */
    fun editChanges(
        changed: Set<String>,
        name: String?,
        barcode: String?,
        currentBarcode: String?,
        categoryId: Long?,
        categoryTaxGroupId: Long?,
        sellingPrice: Double?,
        displayedPrice: Double,
        rate: Double?,
        inclusive: Boolean,
        mrp: Double?,
        stockChange: Double?,
        aliases: List<String>?,
    ): EditChanges {
        // A barcode equal to the current one is no change.
        val next = if ("barcode" in changed) barcode?.trim()?.takeIf { it.isNotEmpty() } else null
        /**
         * A cleared or unchanged barcode both come out null here. A cleared barcode is not
         * reported as a change.
         */
        val setBarcode = next.takeUnless { it == currentBarcode }
        val category = categoryId.takeIf { "category_id" in changed }
        // A new category or a keyed selling price reprices the product.
        val repriced = category != null || "selling_price" in changed
        return EditChanges(
            name = if ("name" in changed && name != null) name.trim() else null,
            barcode = setBarcode,
            previousBarcode = if (setBarcode != null) currentBarcode else null,
            categoryId = category,
            taxGroupId = category?.let { categoryTaxGroupId },
            taxType = if (repriced) {
                if (inclusive) "inclusive" else "exclusive"
            } else null,
            prices = if (repriced) {
                // Anything keyed is what is priced; with nothing keyed, the price being carried is.
                val keyed = if ("selling_price" in changed) sellingPrice ?: 0.0 else displayedPrice
                salePrices(keyed, rate, inclusive)
            } else null,
            mrpChanged = "mrp" in changed,
            mrp = if ("mrp" in changed) mrp else null,
            stockChange = if ("current_stock" in changed) stockChange ?: 0.0 else 0.0,
            aliases = if ("additional_barcodes" in changed) aliases.orEmpty() else null,
        )
    }
}
