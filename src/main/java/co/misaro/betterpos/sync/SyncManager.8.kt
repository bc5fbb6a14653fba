package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.ProductAltBarcodeEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityBarcodeAliasEntity
import co.misaro.betterpos.data.local.entities.ProductUnitQuantityEntity
import co.misaro.betterpos.data.remote.ProductDeltaDto
import co.misaro.betterpos.data.remote.UnitQuantityDeltaDto

class SyncManager(private val db: AppDatabase) {

    // Latest live stock readings, keyed by unit-quantity id.
    private val liveStock = java.util.concurrent.ConcurrentHashMap<Long, LiveStockReading>()

    // Time the current catalog pull started; live readings older than this are ignored.
    @Volatile private var catalogPullStartedAtMs = 0L

    private suspend fun applyProducts(companyId: Long, diff: co.misaro.betterpos.data.remote.ResourceDiff<ProductDeltaDto>) {
        // Child rows (alt barcodes, aliases, unit quantities) are deleted before the product rows
        // they refer to.
        if (diff.deleted.isNotEmpty()) {
            db.productAltBarcodeDao().deleteByProductIds(diff.deleted)
            db.productUnitQuantityBarcodeAliasDao().deleteByProductIds(diff.deleted)
            db.productUnitQuantityDao().deleteByProductIds(diff.deleted)
            db.productDao().deleteByIds(diff.deleted)
        }
        // A diff with only deletions returns here and never reaches reapplyPendingEdits.
        if (diff.updated.isEmpty()) return

        // Products are upserted before their child rows are rebuilt.
        db.productDao().upsertAll(diff.updated.map { it.toEntity(companyId) })

        val productIds = diff.updated.map { it.id }

        // Replace alt barcodes for the updated products.
        db.productAltBarcodeDao().deleteByProductIds(productIds)
        // Delete-then-insert replaces the whole set, so a product with no alt barcodes in the diff
        // ends up with none.
        val altBarcodes = diff.updated.flatMap { dto ->
            dto.altBarcodes().map {
                ProductAltBarcodeEntity(
                    productId = dto.id,
                    companyId = companyId,
                    barcode = it,
                )
            }
        }
        if (altBarcodes.isNotEmpty()) db.productAltBarcodeDao().upsertAll(altBarcodes)

        // Replace unit quantities and their barcode aliases for the updated products.
        db.productUnitQuantityBarcodeAliasDao().deleteByProductIds(productIds)
        // Aliases are removed first because they point at unit quantities.
        db.productUnitQuantityDao().deleteByProductIds(productIds)
        val unitQuantities = diff.updated
            .flatMap { dto -> dto.unitQuantities ?: emptyList() }
            .map { it.toEntity(companyId) }
        if (unitQuantities.isNotEmpty()) {
            db.productUnitQuantityDao().upsertAll(unitQuantities)

            // Override the rebuilt quantities with live stock readings
            // received since this catalog pull began.
            val overlayStartedAtMs = catalogPullStartedAtMs
            // Only readings whose appliedAtMs is at or after the pull start override the catalog
            // quantity. Older readings are left to the catalog value. The start time is read once
            // above, so every row is compared against the same cutoff.
            val overlaid = unitQuantities.mapNotNull { uq ->
                val reading = liveStock[uq.id]
                if (reading != null && reading.appliedAtMs >= overlayStartedAtMs)
                    uq.copy(quantity = reading.quantity) else null
            }
            if (overlaid.isNotEmpty()) db.productUnitQuantityDao().upsertAll(overlaid)
        }

        // Unit-quantity barcode aliases, written only when any are present.
        val aliases = diff.updated.flatMap { dto ->
            (dto.unitQuantities ?: emptyList()).flatMap { uq ->
                (uq.barcodeAliases ?: emptyList()).map { barcode ->
                    ProductUnitQuantityBarcodeAliasEntity(
                        companyId = companyId,
                        productId = uq.productId,
                        productUnitQuantityId = uq.id,
                        barcode = barcode,
                    )
                }
            }
        }
        if (aliases.isNotEmpty()) {
            db.productUnitQuantityBarcodeAliasDao().upsertAll(aliases)
        }

        // Runs after every table is rewritten, so the catalog rows written above do not overwrite
        // the pending edits.
        reapplyPendingEdits(companyId, productIds)
    }

    /**
     * Gallery entries with a null or blank url are dropped, and a null featured becomes false. For
     * example, [{url "a", featured null}, {url " "}] gives [{"url":"a","featured":false}].
     */
    private fun ProductDeltaDto.toEntity(companyId: Long): ProductEntity {
        val galleriesJson = org.json.JSONArray().apply {
            (galleries ?: emptyList()).filter { !it.url.isNullOrBlank() }.forEach { g ->
                put(org.json.JSONObject().apply {
                    put("url", g.url)
                    put("featured", g.featured ?: false)
                })
            }
        }.toString()
        return ProductEntity(
            id = id,
            companyId = companyId,
            name = name,
            sku = sku,
            barcode = barcode,
            categoryId = categoryId,
            taxGroupId = taxGroupId,
            taxType = taxType,
            taxValue = taxValue,
            productType = productType,
            type = type,
            isPreloaded = isPreloaded ?: false,
            status = status,
            stockManagement = stockManagement,
            accurateTracking = accurateTracking ?: false,
            pinned = (pinned ?: 0) != 0,
            position = position ?: 0,
            galleriesJson = galleriesJson,
            updatedAt = updatedAt,
            promptSellingUnit = promptSellingUnit ?: false,
            searchable = searchable ?: true,
        )
    }

    /**
     * A null visible counts as visible. Otherwise any nonzero value is true, so 0 gives false and
     * 2 gives true.
     */
    private fun UnitQuantityDeltaDto.toEntity(companyId: Long): ProductUnitQuantityEntity =
        ProductUnitQuantityEntity(
            id = id,
            companyId = companyId,
            productId = productId,
            unitId = unitId,
            unitName = unit?.name,
            salePrice = salePrice,
            salePriceGross = salePriceGross,
            salePriceNet = salePriceNet,
            salePriceTax = salePriceTax,
            quantity = quantity,
            lowQuantity = lowQuantity,
            visible = (visible ?: 1) != 0,
            barcode = barcode,
            isDefaultSellingUnit = isDefaultSellingUnit ?: false,
            isManualWeight = isManualWeight ?: false,
            mrp = mrp,
        )

}
