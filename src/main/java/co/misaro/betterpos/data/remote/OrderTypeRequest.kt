package co.misaro.betterpos.data.remote

/**
 * The order type, e.g. identifier "takeaway".
 */
data class OrderTypeRequest(
    val identifier: String,
    val label: String? = null,
)
