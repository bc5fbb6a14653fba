/*
 * Immutable value holding a nullable userId, flags find and details, and checkedAtMs.
 */
package co.misaro.betterpos.sync

data class HistoryAccess(
    val userId: Long?,
    val find: Boolean,
    val details: Boolean,
    val checkedAtMs: Long
)
