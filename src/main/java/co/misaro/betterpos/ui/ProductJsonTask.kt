/*
 * Holds a company ID and one product so that product's JSON can be built later; each call of the
 * task asks the interceptor again.
 */
package co.misaro.betterpos.ui

import co.misaro.betterpos.data.local.entities.ProductEntity

import org.json.JSONObject

/** Builds a single product's JSON through [PosOfflineInterceptor.productJson]. */
internal class ProductJsonTask(
    private val interceptor: PosOfflineInterceptor,
    private val companyId: Long,
    private val product: ProductEntity,
) {
    /**
     * Suspends while productJson runs and returns its JSONObject as is.
     */
    suspend operator fun invoke(): JSONObject = interceptor.productJson(companyId, product)
}
