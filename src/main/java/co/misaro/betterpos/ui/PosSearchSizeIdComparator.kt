package co.misaro.betterpos.ui

import kotlin.comparisons.compareValues

/** Orders search hits by [thisThenBy], then by the ID of the matched unit quantity. */
internal class PosSearchSizeIdComparator(
    private val thisThenBy: Comparator<in PosSearchHit>,
) : Comparator<PosSearchHit> {
    override fun compare(a: PosSearchHit, b: PosSearchHit): Int {
        // The unit quantity ID is consulted only when thisThenBy ties, ordering such hits
        // ascending.
        return thisThenBy.compare(a, b).takeIf { it != 0 }
            ?: (compareValues(a.size.id, b.size.id))
    }
}
