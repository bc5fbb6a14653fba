/*
 * Checks the queue DAOs' queries on a fresh in-memory database. It covers which pending products
 * and edits are counted, due, waiting or refused, how a sale queue row's due time and done state
 * move, and two catalogue reads. Rows use the status words pending, failed, uploaded, linked and
 * refused.
 */
package co.misaro.betterpos.data.local

import androidx.room.Room
import co.misaro.betterpos.AppTestRunner
import co.misaro.betterpos.data.local.entities.PendingProductEditEntity
import co.misaro.betterpos.data.local.entities.PendingProductEntity
import co.misaro.betterpos.data.local.entities.PendingSyncQueueEntity
import co.misaro.betterpos.data.local.entities.ProductEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The queries the sync jobs use, with the status words sync/ writes. */
@RunWith(AppTestRunner::class)
class QueueDaoTest {
    /**
     * JUnit makes a new instance per test, so each test starts from an empty database, which is
     * closed afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun pendingProducts() = runBlocking {
        val dao = db.pendingProductDao()
        // With no rows, the lowest temporary id is null.
        assertNull(dao.lowestTempId())
        // The unit's temp id is one below the product's. createdAtMs = -temp makes each row
        // inserted later, with a more negative id, newer.
        fun row(uuid: String, status: String, temp: Long, due: Long = 0) = PendingProductEntity(
            uuid = uuid, companyId = 1, tempProductId = temp, tempUnitQuantityId = temp - 1, name = uuid,
            barcode = "b-$uuid", payload = "{}", product = "{}", status = status, nextAttemptAtMs = due,
            serverProductId = if (status == "uploaded") 77 else null, createdAtMs = -temp,
        )
        dao.insert(row("p", "pending", -1_000_001))
        dao.insert(row("f", "failed", -1_000_003, due = 500))
        dao.insert(row("u", "uploaded", -1_000_005))
        dao.insert(row("l", "linked", -1_000_007))

        // Only the pending and failed rows count; the uploaded and linked ones are left out.
        assertEquals(2, dao.countNotUploaded())
        assertEquals(listOf("p"), dao.findDue(100).map { it.uuid })
        // f becomes due once its time of 500 is reached, so the bound is inclusive, and rows come
        // back in creation order.
        assertEquals(listOf("p", "f"), dao.findDue(500).map { it.uuid })
        assertEquals("f", dao.findWaitingByBarcode(1, "b-f")?.uuid)
        assertEquals(77L, dao.findByTempId(-1_000_005)?.serverProductId)
        // The lowest product temp id, -1_000_007, belongs to l, but its unit id of -1_000_008 is
        // lower, and that is the one returned.
        assertEquals(-1_000_008L, dao.lowestTempId())
    }

    @Test
    fun productEdits() = runBlocking {
        val dao = db.pendingProductEditDao()
        fun edit(uuid: String, status: String, at: Long, due: Long = 0) = PendingProductEditEntity(
            uuid = uuid, companyId = 1, productId = 5, unitQuantityId = null, name = "Tea", payload = "{}",
            changes = "[]", status = status, nextAttemptAtMs = due, lastError = "why $uuid", createdAtMs = at,
        )
        listOf(edit("a", "uploaded", 1), edit("b", "refused", 2), edit("c", "pending", 3), edit("d", "failed", 4, due = 900))
            .forEach { dao.insert(it) }

        // c and d count; the uploaded a and the refused b do not.
        assertEquals(2, dao.countNotUploaded())
        assertEquals(listOf("c"), dao.findDue(100).map { it.uuid })
        // The waiting edits for product 5 exclude the uploaded and refused ones.
        assertEquals(listOf("c", "d"), dao.findWaitingFor(1, listOf(5)).map { it.uuid })
        assertEquals(listOf("b"), dao.findRefused(1).map { it.uuid })

        assertEquals(1, dao.markRedone(1, 5))
        assertEquals(emptyList<String>(), dao.findRefused(1).map { it.uuid })
        // markRedone took b off the refused list without making it due.
        assertEquals(listOf("c", "d"), dao.findDue(1_000).map { it.uuid })
    }

    @Test
    fun saleQueue() = runBlocking {
        val dao = db.pendingSyncQueueDao()
        val id = dao.enqueue(PendingSyncQueueEntity(
            companyId = 1, entity = "sale", entityRef = "uuid-1", action = "create", payload = "{}",
            status = "pending", retryCount = 0, createdTime = 1, syncTime = null,
        ))
        assertEquals(listOf(id), dao.findDue(10).map { it.queueId })

        // After markWaiting, the row is not due at 20 but is due at 100, and it still counts as
        // actionable.
        dao.markWaiting(id, 70, 100, null)
        assertEquals(emptyList<Long>(), dao.findDue(20).map { it.queueId })
        assertEquals(listOf(id), dao.findDue(100).map { it.queueId })
        assertEquals(1, dao.countActionable())

        dao.markDone(id, 100)
        assertEquals(0, dao.countActionable())
    }

    @Test
    fun catalogReads() = runBlocking {
        db.productDao().upsertAll(listOf(
            ProductEntity(10, 1, "Green Tea", "SKU-1", null, null, null, null, null, null, null, false, "available",
                null, false, false, 0, """[{"url":"/img/tea.png"}]""", "t"),
        ))
        // SQLite LIKE ignores ASCII case, so "%tea%" finds "Green Tea".
        assertEquals(listOf(10L), db.productDao().availableIdsMatching("%tea%", 1, 5))
        assertEquals(listOf("""[{"url":"/img/tea.png"}]"""), db.productDao().galleries(1))
    }
}
