package co.misaro.betterpos.ui

import kotlin.comparisons.compareValues

/** Orders search hits by their tier. */
internal class PosSearchTierComparator : kotlin.Comparator<PosSearchHit> {
    override fun compare(a: PosSearchHit, b: PosSearchHit): Int {
        // Lower tier sorts first, and equal tiers return 0 for a chained comparator.
        return compareValues(a.tier, b.tier)
    }
}
