package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

import kotlin.comparisons.compareValues

/** Orders a product's unit quantities by their ID. */
internal class UnitQuantitiesAnswerIdComparator : Comparator<ProductUnitQuantityEntity> {
    override fun compare(a: ProductUnitQuantityEntity, b: ProductUnitQuantityEntity): Int {
        // Sorts ascending by ID, and an equal ID gives 0, leaving those entries tied.
        return compareValues(a.id, b.id)
    }
}
