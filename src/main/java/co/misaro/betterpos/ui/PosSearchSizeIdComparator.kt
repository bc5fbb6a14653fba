package co.misaro.betterpos.ui

import kotlin.comparisons.compareValues

/** Orders search hits by [primary], then by the ID of the matched unit quantity. */
internal class PosSearchSizeIdComparator(
    private val primary: Comparator<in PosSearchHit>,
) : Comparator<PosSearchHit> {
    override fun compare(a: PosSearchHit, b: PosSearchHit): Int {
        // The unit quantity ID is consulted only when primary ties, ordering such hits
        // ascending.
        return primary.compare(a, b).takeIf { it != 0 }
            ?: (compareValues(a.size.id, b.size.id))
    }
}
