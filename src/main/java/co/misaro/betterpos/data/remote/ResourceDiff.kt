/*
 * Pairs changed records with the ids of deleted ones for a resource.
 */
package co.misaro.betterpos.data.remote

data class ResourceDiff<T>(
    val updated: List<T>,
    val deleted: List<Long>,
)
