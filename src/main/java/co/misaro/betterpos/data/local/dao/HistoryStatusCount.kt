package co.misaro.betterpos.data.local.dao

import androidx.room.ColumnInfo

/** A row returning (paymentStatus key, total count) for the status-grouped breakdown. */
data class HistoryStatusCount(@ColumnInfo(name = "payment_status") val paymentStatus: String?, val total: Int)
