package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.CustomerEntity
import co.misaro.betterpos.data.local.entities.SupplierEntity
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.remote.ApiService
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase
) {
    companion object {
        private const val TAG                  = "SyncManager"
    }

    internal fun readHistory(response: Response<ResponseBody>): HistoryPage {
        if (!response.isSuccessful) {
            // The error body is read on a best-effort basis; a failure leaves it empty.
            val errorText = runCatching { response.errorBody()?.use { it.string() } }.getOrNull() ?: ""
            val code = response.code()
            val retryAfter = response.headers()["Retry-After"]?.trim()?.toLongOrNull()
            // Only a whole-number Retry-After value is kept. Any other form becomes null, and the
            // error text is capped at 4000 characters.
            throw HistoryDownloader.Refused(code, errorText.take(4000), retryAfter)
        }
        val body = response.body() ?: throw IOException("The order history answer was empty")
        // The body is closed once the page has been parsed, whether parsing succeeds or throws.
        return body.use { HistoryFeed.page(it.source()) }
    }

    private fun serverText(code: Int, body: String): String? {
        val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
            ?.takeUnless { it.isBlank() }
            ?: return null
        // Returns null when the body is not JSON or has no non-blank message. Longer messages are
        // cut to 200 characters.
        return "HTTP $code: ${message.take(200)}"
    }

    private suspend fun syncPeople(companyId: Long, initial: Boolean, automatic: Boolean = false) {
        val now = System.currentTimeMillis()
        // An automatic, non-initial run is skipped when the people lists were refreshed
        // less than six hours ago.
        if (automatic && !initial) {
            val age = now - (db.syncHistoryDao().find("people_refresh")?.lastSyncEpoch ?: 0L)
            // A negative age, from a clock set back, is not skipped, and a missing stamp makes the
            // age equal to now, so the refresh still runs.
            if (age in 0 until 21_600_000L) return
        }

        syncOptional("customers") { syncPeopleCustomers(companyId, initial) }
        syncOptional("suppliers") { syncPeopleSuppliers(companyId, initial) }
        syncOptional("staff") { syncPeopleStaff(companyId) }

        val hist = db.syncHistoryDao()
        // The stamp is written after all three lists, whatever their outcome, so a failed list
        // waits for the next window.
        hist.upsert(SyncHistoryEntity("people_refresh", now.toString(), now))
    }

    // Runs one list download; a failure is logged and does not stop the other lists.
    private suspend fun syncOptional(list: String, block: suspend () -> Unit) {
        try { block() }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (e: Exception) { Log.w(TAG, "The $list list was not downloaded this time", e) }
    }

    internal suspend fun syncCustomers(companyId: Long, sinceTimestamp: String) {
        val updated = fetchAllPages(sinceTimestamp, "nexopos_users.updated_at") { skip, order ->
            api.getCustomers(skip, order)
        }

        val dao = db.customerDao()
        dao.upsertAll(updated.map { dto ->
            CustomerEntity(
                id            = dto.id,
                companyId     = companyId,
                firstName     = dto.firstName,
                lastName      = dto.lastName,
                email         = dto.email,
                phone         = dto.phone,
                accountAmount = dto.accountAmount ?: 0.0,
                updatedAt     = dto.updatedAt ?: "",
            )
        })
        // Rows without updatedAt are stored with an empty value but do not move the bookmark.
        bookmarkResource("customers", updated.mapNotNull { it.updatedAt })
    }

    internal suspend fun syncSuppliers(companyId: Long, sinceTimestamp: String) {
        val updated = fetchAllPages(sinceTimestamp, "nexopos_providers.updated_at") { skip, order ->
            api.getSuppliers(skip, order)
        }

        val dao = db.supplierDao()
        dao.upsertAll(updated.map { dto ->
            SupplierEntity(
                id           = dto.id,
                companyId    = companyId,
                name         = dto.firstName ?: "",
                phone        = dto.phone,
                email        = dto.email,
                lastSyncedAt = dto.updatedAt ?: "",
            )
        })
        bookmarkResource("suppliers", updated.mapNotNull { it.updatedAt })
    }

}
