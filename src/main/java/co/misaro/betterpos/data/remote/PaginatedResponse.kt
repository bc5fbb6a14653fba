package co.misaro.betterpos.data.remote

import com.squareup.moshi.Json

/**
 * One page of a paginated list; lastPage is the number of the last page (pages start at 1).
 */
data class PaginatedResponse<T>(
    val data: List<T>,
    @Json(name = "last_page") val lastPage: Int,
)
