package co.misaro.betterpos.data.local.dao

/** A row returning (id, text). */
data class HistoryIdText(val id: Long, val text: String?)
