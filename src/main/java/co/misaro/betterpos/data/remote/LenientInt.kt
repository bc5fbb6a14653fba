package co.misaro.betterpos.data.remote

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Moshi qualifier for `Int` fields that are read with a lenient adapter.
 */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class LenientInt
