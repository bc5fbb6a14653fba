package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductEntity

import kotlin.comparisons.compareValues

/**
 * Orders by primary, and any tie there falls back to ascending product ID.
 */
internal class ProductIdThenComparator(
    private val primary: Comparator<in ProductEntity>,
) : Comparator<ProductEntity> {
    override fun compare(a: ProductEntity, b: ProductEntity): Int {
        return primary.compare(a, b).takeIf { it != 0 }
            ?: (compareValues(a.id, b.id))
    }
}
