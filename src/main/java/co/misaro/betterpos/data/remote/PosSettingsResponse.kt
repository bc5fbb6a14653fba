/*
 * Maps a point-of-sale settings JSON payload onto Kotlin properties through Moshi, with each
 * ns_-prefixed key bound by its @Json name.
 */
package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

data class PosSettingsResponse(
    @Json(name = "ns_pos_vat") val posVat: String?,
    @Json(name = "ns_pos_allow_negative_qty") val allowNegativeQty: Boolean?,
    @Json(name = "ns_pos_prefered_price") val preferedPrice: String?,
    @Json(name = "ns_store_name") val storeName: String?,
    @Json(name = "ns_currency_symbol") val currencySymbol: String?,
    @Json(name = "ns_currency_iso") val currencyIso: String?,
    @Json(name = "ns_currency_precision") val currencyPrecision: Int?,
    @Json(name = "ns_currency_position") val currencyPosition: String?,
    @Json(name = "ns_pos_registers_enabled") val registersEnabled: Boolean?,
    @LenientBoolean @Json(name = "ns_pos_batch_expiry_enabled") val batchExpiryEnabled: Boolean? = null
)
