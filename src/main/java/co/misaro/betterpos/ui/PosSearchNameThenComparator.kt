package co.misaro.betterpos.ui

/** Orders search hits by [primary], then by product name using [comparator]. */
internal class PosSearchNameThenComparator(
    private val primary: Comparator<in PosSearchHit>,
    private val comparator: kotlin.Comparator<String>,
) : Comparator<PosSearchHit> {
    override fun compare(a: PosSearchHit, b: PosSearchHit): Int {
        // Names are compared only when primary returns 0, for example two hits with equal
        // tiers.
        return primary.compare(a, b).takeIf { it != 0 }
            ?: (comparator.compare(a.product.name, b.product.name))
    }
}
