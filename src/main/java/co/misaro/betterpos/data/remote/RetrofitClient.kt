/*
 * Builds the app's Retrofit ApiService from three parts: a Moshi JSON setup, an OkHttp client that
 * adds headers to each request, and a base URL that always ends in a slash.
 */
package co.misaro.betterpos.data.remote

import co.misaro.betterpos.data.prefs.SecureTokenStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitClient {

    /**
     * Moshi tries adapters in the order they are added, so the lenient and barcode adapters win
     * over the reflective Kotlin factory, which must stay last.
     */
    fun moshi(): Moshi = Moshi.Builder()
        .add(LenientBooleanAdapter)
        .add(LenientIntAdapter)
        .add(BarcodeListAdapter)
        .add(LenientPrimitives)
        .add(KotlinJsonAdapterFactory())
        .build()

    fun create(baseUrl: String, tokenStore: SecureTokenStore): ApiService {
        val normalizedBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val moshi = moshi()
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC // log method+URL
        }

        val authInterceptor = Interceptor { chain ->
            val token = tokenStore.getToken()
            val original = chain.request()

            val newRequest = if (token != null && token.isNotBlank()) {
                original.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .build()
            } else {
                original.newBuilder()
                    .addHeader("Accept", "application/json")
                    .build()
            }

            chain.proceed(newRequest)
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
