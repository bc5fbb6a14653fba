package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity

/** One unit quantity of a product that answers a search. */
internal class PosSearchHit(
    /** Sort rank of the match; lower sorts first. */
    val tier: Int,
    val match: String,
    val product: ProductEntity,
    val size: ProductUnitQuantityEntity,
)
