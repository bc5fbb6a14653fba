package co.misaro.betterpos.ui

import android.webkit.WebResourceResponse
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.CategoryEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineInterceptor(
    private val db: AppDatabase,
) {

    /**
     * no-store keeps the WebView from caching these locally built answers, and the wildcard origin
     * lets any page origin read them.
     */
    private fun json200(body: String, contentType: String): WebResourceResponse = WebResourceResponse(
        contentType,
        "utf-8",
        200,
        "OK",
        mapOf(
            "Cache-Control" to "no-store",
            "Access-Control-Allow-Origin" to "*",
        ),
        body.byteInputStream(Charsets.UTF_8),
    )

    private fun notFound404(body: String, contentType: String): WebResourceResponse = WebResourceResponse(
        contentType,
        "utf-8",
        404,
        "Not Found",
        mapOf(
            "Cache-Control" to "no-store",
            "Access-Control-Allow-Origin" to "*",
        ),
        body.byteInputStream(Charsets.UTF_8),
    )

    private suspend fun productJson(companyId: Long, product: ProductEntity): JSONObject {
        val root = JSONObject()
        root.put("id", product.id)
        root.put("company_id", companyId)
        // A product with no category is reported with category id 0 instead of null.
        root.put("product_category_id", product.productCategoryId ?: 0L)
        root.put("name", product.name)
        root.put("description_sale", product.descriptionSale)
        root.put("barcode", product.barcode)
        root.put("default_code", product.defaultCode)
        root.put("list_price", product.listPrice)
        root.put("total_quantity", product.totalQuantity)
        root.put("tracking", product.tracking)
        root.put("valid_product_template", product.validProductTemplate)
        root.put("lot_required", product.lotRequired)
        root.put("image_url", product.imageUrl)

        val images = JSONArray()
        for (image in db.productImageDao().findByProduct(product.id, companyId)) {
            images.put(
                JSONObject().apply {
                    put("id", image.id)
                    put("name", image.name)
                    put("image_url", image.imageUrl)
                },
            )
        }
        root.put("images", images)

        val taxes = JSONArray()
        for (tax in db.productTaxDao().findByProduct(product.id, companyId)) {
            taxes.put(
                JSONObject().apply {
                    put("tax_id", tax.taxId)
                    put("name", tax.name)
                    put("type_tax_use", tax.typeTaxUse)
                    put("amount", tax.amount)
                    put("amount_type", tax.amountType)
                },
            )
        }
        root.put("taxes", taxes)

        val warehouses = JSONArray()
        for (warehouse in db.productWarehouseDao().findByProduct(product.id, companyId)) {
            warehouses.put(
                JSONObject().apply {
                    put("warehouse_id", warehouse.warehouseId)
                    put("warehouse_name", warehouse.warehouseName)
                    put("qty_available", warehouse.qtyAvailable)
                },
            )
        }
        root.put("warehouses", warehouses)

        val attrValues = JSONArray()
        for (attr in db.attributeValueDao().findByProduct(product.id, companyId)) {
            attrValues.put(
                JSONObject().apply {
                    put("product_id", attr.productId)
                    put("category_product_attribute_id", attr.categoryProductAttributeId)
                    put("attribute_line_id", attr.attributeLineId)
                    put("label", attr.label)
                    put("name_value", attr.nameValue)
                    put("color", attr.color)
                },
            )
        }
        root.put("attribute_values", attrValues)

        val attrLines = JSONArray()
        for (attr in db.attributeLineDao().findByProduct(product.id, companyId)) {
            attrLines.put(
                JSONObject().apply {
                    put("company_id", attr.companyId)
                    put("product_id", attr.productId)
                    put("category_product_attribute_id", attr.categoryProductAttributeId)
                    put("name", attr.name)
                    put("ids_values", attr.idsValues)
                    put("value_ids", attr.valueIds)
                },
            )
        }
        root.put("attribute_lines", attrLines)

        return root
    }

    private suspend fun categoryJson(companyId: Long, category: CategoryEntity): JSONObject {
        // This count covers every product in the category, independent of the 120-per-page limit
        // used in the drilldown.
        val products = db.productDao().countByCategoryId(category.id, companyId)
        return JSONObject().apply {
            put("id", category.id)
            put("name", category.name)
            // A root category reports parent_id 0 instead of null.
            put("parent_id", category.parentId ?: 0L)
            put("preview_url", category.previewUrl)
            put("icon", category.icon)
            put("displays_on_pos", category.displaysOnPos)
            put("position", category.position)
            put("tax_group_id", category.taxGroupId)
            // Falls back to the plain name when no display name is stored.
            put("display_name", category.displayName ?: category.name)
            put("products_count", products)
        }
    }

    /**
     * Returns null when the category does not exist for this company; every lookup below is scoped
     * by company id as well.
     */
    private suspend fun categoryDrilldownJson(companyId: Long, categoryId: Long, page: Int): JSONObject? {
        val category = db.categoryDao().findById(categoryId, companyId) ?: return null
        val perPage = 120
        // The total is counted separately so productsMeta reflects every product in the category,
        // not just the current page.
        val total = db.productDao().countByCategoryId(categoryId, companyId)
        // Pages are 1-based: page 3 skips (3 - 1) * 120 = 240 rows and returns rows 241 to 360.
        val products = db.productDao().findByCategoryId(categoryId, companyId, perPage, (page - 1) * perPage)
        val childCategories = db.categoryDao().findByParentId(categoryId, companyId)
        val previous = category.parentId?.let { db.categoryDao().findById(it, companyId) }

        return JSONObject().apply {
            put(
                "products",
                JSONArray().apply {
                    for (product in products) put(runBlocking { productJson(companyId, product) })
                },
            )
            put(
                "productsMeta",
                JSONObject().apply {
                    put("page", page)
                    put("perPage", perPage)
                    put("total", total)
                    // With 250 products, page 2 reaches 240 < 250 so hasMore is true, and page 3
                    // reaches 360 so it is false.
                    put("hasMore", page * perPage < total)
                },
            )
            put(
                "categories",
                JSONArray().apply {
                    for (child in childCategories) put(categoryJson(companyId, child))
                },
            )
            // A missing parent, or a parent id with no matching row, yields JSON false rather than
            // null, so the key stays in the object.
            put("previousCategory", previous?.let { categoryJson(companyId, it) } ?: false)
            put("currentCategory", categoryJson(companyId, category))
            // Pinned products are added to every page of the drilldown, whatever the page number.
            put("pinnedProducts", pinnedProductsJson(companyId))
        }
    }

    private suspend fun pinnedProductsJson(companyId: Long): JSONArray {
        return JSONArray().apply {
            for (product in db.productDao().findPinned(companyId)) put(productJson(companyId, product))
        }
    }

    private fun interceptCachedImage(path: String): WebResourceResponse? {
        // Null means no offline answer: either no cached row for the path or its file has gone
        // from disk.
        val entity = runBlocking { db.cachedImageDao().findByPath(path) } ?: return null
        val file = File(entity.localFile)
        if (!file.exists()) return null

        // Encoding is null because the body is a binary file; the year-long immutable header
        // assumes a cached path never changes content.
        return WebResourceResponse(
            mimeTypeFor(file.extension),
            null,
            200,
            "OK",
            mapOf("Cache-Control" to "max-age=31536000, immutable"),
            file.inputStream(),
        )
    }

    /**
     * Matching ignores case, and an empty or unknown extension maps to application/octet-stream.
     */
    private fun mimeTypeFor(extension: String): String {
        return when (extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "bmp" -> "image/bmp"
            else -> "application/octet-stream"
        }
    }

}
