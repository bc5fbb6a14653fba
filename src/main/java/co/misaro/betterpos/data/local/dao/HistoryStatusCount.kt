package co.misaro.betterpos.data.local.dao

/** A row returning (paymentStatus key, total count) for the status-grouped breakdown. */
data class HistoryStatusCount(val paymentStatus: String?, val total: Int)
