package co.misaro.betterpos.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The backend's API, relative to the server URL (RetrofitClient adds the trailing slash). Calls
 * that return a plain type throw retrofit2.HttpException on a non-2xx reply; the *Raw calls hand
 * back the whole response so callers can read error bodies and status codes.
 */
interface ApiService {

    /** Trades the signed-in web session (cookies, origin and XSRF header) for a native token. */
    @POST("api/auth/token-exchange")
    suspend fun exchangeToken(
        @Header("Cookie") cookieHeader: String,
        @Header("Origin") origin: String,
        @Header("X-XSRF-TOKEN") xsrfToken: String,
        @Body body: ExchangeTokenRequest,
    ): ExchangeTokenResponse

    @GET("api/pos/settings")
    suspend fun getPosSettings(): PosSettingsResponse

    /** The quick-product form definition, kept verbatim for the offline form. */
    @GET("api/quick-product/form-data")
    suspend fun quickProductFormRaw(): Response<ResponseBody>

    /** One catalogue page: every change since [since] (null = everything), products after [afterId]. */
    @GET("api/sync/changes")
    suspend fun getSyncChangesPage(
        @Query("since") since: String?,
        @Query("after_id") afterId: Long,
        @Query("max") max: Int,
    ): SyncChangesResponse

    /** One order-history page, or the ids view with [view] = "ids"; streamed by the caller. */
    @Streaming
    @GET("api/sync/orders")
    suspend fun getOrderHistoryRaw(
        @Query("since") since: String?,
        @Query("after_id") afterId: Long?,
        @Query("max") max: Int?,
        @Query("full_proofs") fullProofs: Int?,
        @Query("view") view: String?,
    ): Response<ResponseBody>

    /** [filter] is a JSON object of column -> minimum updated_at; null returns every row. */
    @GET("api/customers")
    suspend fun getCustomers(
        @Query("filter") filter: String?,
        @Query("page") page: Int,
    ): PaginatedResponse<CustomerDto>

    @GET("api/providers")
    suspend fun getSuppliers(
        @Query("filter") filter: String?,
        @Query("page") page: Int,
    ): PaginatedResponse<SupplierDto>

    @GET("api/users")
    suspend fun getUsers(@Query("page") page: Int): PaginatedResponse<UserDto>

    @POST("api/orders")
    suspend fun createOrder(@Body request: CreateOrderRequest): CreateOrderResponse

    /** Same endpoint as [createOrder], with a JSON body sent as-is. */
    @POST("api/orders")
    suspend fun createOrderRaw(@Body body: RequestBody): CreateOrderResponse

    @POST("api/quick-product")
    suspend fun createQuickProductRaw(@Body body: RequestBody): Response<ResponseBody>

    @PUT("api/quick-product/{id}")
    suspend fun updateQuickProductRaw(
        @Path("id") productId: Long,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @GET("api/products/search/using-barcode/{barcode}")
    suspend fun productByBarcodeRaw(@Path("barcode") barcode: String): Response<ResponseBody>
}
