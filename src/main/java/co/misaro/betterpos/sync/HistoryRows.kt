/*
 * Converts one HistoryDocument into local database rows. order() builds the order row and lines()
 * builds one line row per document line, and both stamp each row with the given company id. Text
 * fields used for matching (code, title, quick-sale bill, line names) are stored lowercased, and
 * the document's raw form is kept in doc.
 */
package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.entities.HistoryLineEntity
import co.misaro.betterpos.data.local.entities.HistoryOrderEntity

object HistoryRows {
    /**
     * The storeId argument is used only when the document does not mark its store as known, and
     * version is stored as updatedAt.
     */
    fun order(document: HistoryDocument, companyId: Long, storeId: Long?, version: String): HistoryOrderEntity {
        // Payment methods are joined inside pipes so each one is bounded on both sides: for
        // example, cash and card become |cash|card|, and an empty list becomes an empty string.
        // When cashierFields is present, its joined values replace cashierText.
        return HistoryOrderEntity(
            id = document.id,
            companyId = companyId,
            storeId = if (document.storeKnown) document.storeId else storeId,
            codeLc = document.code.lowercase(),
            titleLc = document.title?.lowercase(),
            createdAt = document.createdAt,
            paymentStatus = document.paymentStatus,
            total = document.total,
            registerId = document.registerId,
            authorId = document.authorId,
            customerId = document.customerId,
            customerText = document.customerText,
            cashierText = document.cashierFields?.joinToString(HistoryFinder.CASHIER_FIELD_SEPARATOR) ?: document.cashierText,
            payments = document.paymentMethods
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "|", postfix = "|", separator = "|") ?: "",
            quickSale = document.quickSale,
            qsBillLc = document.quickSaleBill?.lowercase(),
            updatedAt = version,
            doc = document.raw,
        )
    }

    fun lines(document: HistoryDocument, companyId: Long): List<HistoryLineEntity> {
        // Each line keeps its own id and takes orderId from the document, so an empty lines list
        // gives no rows.
        return document.lines.map { line ->
            HistoryLineEntity(
                id = line.id,
                orderId = document.id,
                companyId = companyId,
                productId = line.productId,
                unitQuantityId = line.unitQuantityId,
                baseUnitSourceId = line.baseUnitSourceId,
                unitId = line.unitId,
                nameLc = line.name.lowercase(),
                unitName = line.unitName,
                quantity = line.quantity,
                totalPrice = line.totalPrice,
            )
        }
    }
}
