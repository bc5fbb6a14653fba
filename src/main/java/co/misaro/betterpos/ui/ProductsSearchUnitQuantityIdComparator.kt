package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

import kotlin.comparisons.compareValues

/** Orders a product's unit quantities by their ID. */
internal class ProductsSearchUnitQuantityIdComparator : Comparator<ProductUnitQuantityEntity> {
    override fun compare(a: ProductUnitQuantityEntity, b: ProductUnitQuantityEntity): Int {
        // Lower ID sorts first, and entries with identical IDs return 0 here.
        return compareValues(a.id, b.id)
    }
}
