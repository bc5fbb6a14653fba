package co.misaro.betterpos.data.remote

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Moshi qualifier for barcode lists sent either as plain strings or as `{barcode: ...}` objects.
 */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class BarcodeList
