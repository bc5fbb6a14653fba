package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

import kotlin.comparisons.compareValues

/** Orders a product's unit quantities by their ID. */
internal class ProductUnitQuantityIdComparator : Comparator<ProductUnitQuantityEntity> {
    override fun compare(a: ProductUnitQuantityEntity, b: ProductUnitQuantityEntity): Int {
        // Ascending by ID, so two entries with the same ID compare as equal.
        return compareValues(a.id, b.id)
    }
}
