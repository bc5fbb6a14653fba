/*
 * Orders products by name only, through the given string comparator; tied names return 0, so a
 * wrapper must break ties.
 */
package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductEntity

internal class ProductNameComparator(
    private val comparator: kotlin.Comparator<String>,
) : Comparator<ProductEntity> {
    override fun compare(a: ProductEntity, b: ProductEntity): Int {
        return comparator.compare(a.name, b.name)
    }
}
