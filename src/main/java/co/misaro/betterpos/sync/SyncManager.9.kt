package co.misaro.betterpos.sync

import android.util.Log
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.StoreSettingEntity
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.data.remote.ApiService
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * The pull side of the sync: the store settings the cashier works from, and the order history,
 * both read from the server.
 *
 * Failures of the order history are reported in the sync state, not swallowed.
 */
class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
    private val serverConfigStore: ServerConfigStore,
    private val historyPause: suspend (Long) -> Unit,   // sleeps out the downloader's pauses
) {

    private val _state = MutableStateFlow(SyncState())

    /**
     * Kept in the companion so that every SyncManager shares the epoch, the lock and the retry
     * time.
     */
    companion object {
        /** Serialises changes to the order-history access made by [forgetHistoryAccess]. */
        private val historyAccessGuard = Mutex()

        /** Bumped by [forgetHistoryAccess]; each history download's store is given the value it
         *  started with. */
        @Volatile private var historyAccessEpoch = 0L

        /** Until when a failed history download leaves the server alone, unless a sync is asked
         *  for now. */
        @Volatile private var historyRetryAtMs = 0L
    }

    private suspend fun syncSettings() {
        val s = api.getPosSettings()
        // One timestamp for every row written by this pull.
        val now = System.currentTimeMillis().toString()
        // Null settings are stored as null, not as the text "null".
        db.storeSettingDao().upsertAll(listOf(
            StoreSettingEntity("ns_pos_vat", s.posVat, now),
            StoreSettingEntity("ns_pos_allow_negative_qty", s.allowNegativeQty?.toString(), now),
            StoreSettingEntity("ns_pos_prefered_price", s.preferedPrice, now),
            StoreSettingEntity("ns_store_name", s.storeName, now),
            StoreSettingEntity("ns_currency_symbol", s.currencySymbol, now),
            StoreSettingEntity("ns_currency_iso", s.currencyIso, now),
            StoreSettingEntity("ns_currency_precision", s.currencyPrecision?.toString(), now),
            StoreSettingEntity("ns_currency_position", s.currencyPosition, now),
            StoreSettingEntity("ns_pos_registers_enabled", s.registersEnabled?.toString(), now),
            StoreSettingEntity(
                "ns_pos_batch_expiry_enabled",
                s.batchExpiryEnabled?.toString(),
                now
            ),
        ))
        // The Quick Product lists. The answer is shape-checked before it is kept: only an answer
        // that names its categories replaces the stored form.
        try {
            // A failed response or an empty body gives null, so the stored form stays.
            val form = api.quickProductFormRaw().takeIf { it.isSuccessful }?.body()?.string()
            // A text check only; the answer is not parsed.
            if (form != null && form.contains("\"categories\"")) {
                db.storeSettingDao().upsertAll(listOf(
                    StoreSettingEntity("quick_product_form", form, now)
                ))
            }
        } catch (e: IOException) {
            // Only network errors are caught; the settings saved above stay either way.
            Log.w("SyncManager", "Quick Product lists not refreshed", e)
        }
    }

    /**
     * Downloads the order history and reports its outcome in the sync state. After a failure the
     * server is left alone for a while, unless [full] asks for the sync now.
     */
    private suspend fun syncHistory(companyId: Long, full: Boolean) {
        val now = System.currentTimeMillis()

        // A full sync ignores the pause; historyRetryAtMs of 0 means no pause.
        if (!full && now < historyRetryAtMs) {
            // Returning here leaves historyStatus as last reported.
            return
        }

        // Read once, up front, for the whole download.
        val storeId = serverConfigStore.getStoreId()
        // Read before the download so that a 403 is recorded against the user who was signed in
        // when it began.
        val access = serverConfigStore.getSignedInUserId()
        // The store gets the epoch as it stood when this download began; a forgetHistoryAccess
        // during the download bumps the shared value past it.
        val store = RoomHistoryStore(companyId, storeId, historyAccessEpoch)
        var pages = 0L

        val downloader = HistoryDownloader(
            readPage = { after, modified, name, limit ->
                try {
                    api.getOrderHistory(
                        after, modified, name, pageSize = limit
                    )
                } catch (rate: HttpException) {
                    if (rate.code() == 429) {
                        // Only a whole number of seconds is read; the HTTP-date form of
                        // Retry-After gives null here.
                        val wait = rate.response()?.headers()?.get("Retry-After")
                            ?.trim()?.toLongOrNull()
                        throw HistoryDownloader.Refused(429, rate.response()?.errorBody()?.string(), wait)
                    }

                    throw rate
                }
            },
            readAccess = {
                api.getOrderHistoryAccess()
            },
            store = store,
            companyId = companyId,
            requestedStoreId = storeId,
            onPage = { pages++ },
            pause = historyPause
        )

        var outcome: String?

        try {
            val result = downloader.run()
            // Any success lifts the pause.
            historyRetryAtMs = 0L

            Log.i(
                "SyncManager",
                "Order history: ${result.documents} order(s) in ${result.pages} page(s), " + "${result.deleted} deleted, firstFill=${result.firstFill}, " + "complete=${result.complete}, reconciled=${result.reconciled}, " + "paused=${result.paused}, refilled=${result.refilled}, " + "refilling=${result.refilling}"
            )

            outcome = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below never turns it into a reported
            // failure.
            throw e
        } catch (other: HistoryDownloader.OtherStore) {
            historyRetryAtMs = now + 3_600_000L
            Log.w("SyncManager", "Order history answer not used: ${other.message}")
            outcome =
                "The server answered the order history for another store than this tablet's: " +
                    "sign in again on this tablet."
        } catch (e: HistoryDownloader.Refused) {
            when (e.code) {
                401 -> {
                    outcome = "Sign-in has expired (HTTP 401): the order history was not updated."
                }

                // Not shown as an error: the refusal is stored as this user's access instead.
                403 -> {
                    // Remember that the signed-in user may not read the order history.
                    store.saveAccess(HistoryAccess(access, false, false, now))
                    outcome = null
                }

                // Not reported; the history is left alone for an hour.
                404 -> {
                    historyRetryAtMs = now + 3_600_000L
                    outcome = null
                }

                429 -> {
                    // Clamped to 1..3600 seconds: Retry-After 7200 waits 3600 s, a missing or
                    // dated header waits 60 s.
                    val wait = e.retryAfterSeconds?.coerceIn(1, 3_600)
                        ?: 60L
                    historyRetryAtMs = now + wait * 1_000L
                    outcome = "The server is busy (HTTP 429): the order history continues later."
                }

                else -> {

                    // A bookmark the server no longer accepts: the window downloads again from
                    // the start.
                    if (HistoryDownloader.refusesCursor(e)) {
                        // No pause is set here, so the next sync may start the download again at
                        // once.
                        outcome =
                            "The order history downloads again from the start (the server " +
                                "refused its bookmark)."
                    } else {
                        historyRetryAtMs = now + 300_000L
                        outcome = serverText(e.code, e.body) ?: "HTTP ${e.code}"
                    }
                }
            }
        } catch (e: Exception) {
            historyRetryAtMs = now + 300_000L
            Log.w("SyncManager", "The order history was not updated", e)
            outcome = e.message ?: e.toString()
        }

        // A null outcome clears the message from an earlier failed attempt.
        _state.value = _state.value.copy(historyStatus = outcome)
    }

    /**
     * Forgets the remembered answer to the order history's access question and records the
     * signed-in user.
     */
    suspend fun forgetHistoryAccess(signedInUserId: Long?) {
        historyAccessGuard.withLock {
            // Bumped before the stored answer is deleted, while holding the lock.
            historyAccessEpoch++
            serverConfigStore.setSignedInUserId(signedInUserId)
            val dao = db.syncHistoryDao()

            dao.delete("history_access")
        }
    }
}
