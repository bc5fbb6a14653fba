/*
 * Pairs an optional company id with an optional store id.
 */
package co.misaro.betterpos.sync

data class HistoryScope(val companyId: Long?, val storeId: Long?)
