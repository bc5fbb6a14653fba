package co.misaro.betterpos.sync

import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.SyncHistoryEntity
import co.misaro.betterpos.data.local.entities.UserEntity
import co.misaro.betterpos.data.remote.ApiService
import co.misaro.betterpos.data.remote.PaginatedResponse
import co.misaro.betterpos.data.remote.UserDto
import retrofit2.HttpException

/**
 * Pulls only what changed since the last successful sync: a read can carry
 * `{"<column>":"<timestamp>"}` as its filter. A first run (no bookmark yet) sends no filter,
 * so the server returns everything. [bookmarkResource] advances the bookmark from the MOST
 * RECENTLY UPDATED record seen (not from local fetch time), so a later run filters from an
 * honest cursor.
 */
class SyncManager(
    private val api: ApiService,
    private val db: AppDatabase,
) {
    // ==================================
    // pull (server -> local)
    // ==================================

    /**
     * Pull users — always the complete list, with no filter applied.
     */
    suspend fun syncUsers(companyId: Long) {
        val all = mutableListOf<UserDto>()
        var page = 1
        while (true) {
            val response = api.getUsers(page = page)
            all.addAll(response.data)
            if (response.data.isEmpty() || page >= response.lastPage) break
            page++
        }
        // Users with a null username are skipped entirely rather than stored with a placeholder.
        db.userDao().upsertAll(
            all.mapNotNull { dto ->
                dto.username?.let { name ->
                    UserEntity(
                        id = dto.id,
                        companyId = companyId,
                        username = name,
                        email = dto.email,
                        updatedAt = dto.updatedAt.orEmpty(),
                    )
                }
            },
        )
    }

    /** Last persisted pull bookmark for [resource], or null when there is none that reads
     *  like a real timestamp. */
    internal suspend fun bookmarkOf(resource: String): String? =
        db.syncHistoryDao().find(resource)?.lastSyncAt.takeIf { it != null && isStoredTimestamp(it) }

    /**
     * A stored timestamp must never become the next pull's cursor unless it reads like a real
     * date — string compare of timestamps only means something on a known format. Matches both
     * "Y-m-d H:i:s" and ISO-8601.
     */
    private fun isStoredTimestamp(value: String): Boolean =
        STORED_TIMESTAMP.containsMatchIn(value)

    /**
     * Shared "fetch every page of one resource" loop — only the per-page API call differs,
     * passed in as a lambda. Keeps going until an empty page or the last page is reached.
     */
    private suspend fun <T> fetchAllPages(
        sinceTimestamp: String?,
        filterColumn: String,
        fetchPage: suspend (sinceJson: String?, page: Int) -> PaginatedResponse<T>,
    ): List<T> {
        // A null timestamp means no filter at all, so the server returns every row.
        val sinceJson = sinceTimestamp?.let { """{"$filterColumn":"$it"}""" }
        val all = mutableListOf<T>()
        var page = 1
        while (true) {
            val response = fetchPage(sinceJson, page)
            all.addAll(response.data)
            // An empty page also ends the loop, even if lastPage claims more pages remain.
            if (response.data.isEmpty() || page >= response.lastPage) break
            page++
        }
        return all
    }

    /** Advance the `resource` bookmark to `updatedTimestamps`'s most recent format-valid value —
     *  always the max, never blindly the last, since row order is not relied on. Never moves
     *  it backward: only writes when the fetched value is newer than what's already stored
     *  (no valid timestamps keeps the old value exactly). */
    private suspend fun bookmarkResource(resource: String, updatedTimestamps: List<String>) {
        // Lexicographic max is valid because of that fixed-width prefix. Blank values (users with
        // no updatedAt are stored as "") are filtered out. An empty or all-invalid list returns
        // without touching the stored row.
        val newest = updatedTimestamps.filter { isStoredTimestamp(it) }.maxOrNull() ?: return
        val current = db.syncHistoryDao().find(resource)?.lastSyncAt
        // A stored value that fails the format check is replaced unconditionally rather than
        // compared.
        if (current == null || !isStoredTimestamp(current) || newest > current) {
            db.syncHistoryDao().upsert(SyncHistoryEntity(resource, newest, System.currentTimeMillis()))
        }
    }

    // ==================================
    // push (local -> server)
    // ==================================

    /**
     * Drain the pending_sync_queue's due items. An item that errors is marked failed and the
     * drain moves on to the next due item; an item waiting for a product is rescheduled.
     * Returns `true` only when an authentication failure (HTTP 401) was encountered.
     */
    private suspend fun uploadPendingQueue(): Boolean {
        // One clock reading is used for the whole drain. Items that become due while it runs wait
        // for the next call.
        val now = System.currentTimeMillis()
        var encounteredAuthFailure = false
        for (item in db.pendingSyncQueueDao().findDue(now)) {
            try {
                when (item.entity) {
                    "sale" -> uploadSale(item)
                    else -> failQueueItem(
                        item,
                        now,
                        "Unknown pending_sync_queue entity type: ${item.entity}",
                    )
                }
            } catch (e: HttpException) {
                // A 401 still marks this item failed, and the loop goes on with the remaining
                // items.
                if (e.code() == 401) {
                    // Expired session: tell the user how to unblock and report it to the caller.
                    failQueueItem(
                        item, now,
                        "Sign-in has expired (HTTP ${e.code()}) — sign in again on this device to resume uploading.",
                    )
                    // Only ever set to true, so a single 401 anywhere in the drain makes the
                    // result true.
                    encounteredAuthFailure = true
                } else {
                    failQueueItem(item, now, serverMessage(e) ?: e.message ?: e.toString())
                }
            } catch (e: WaitingForProductException) {
                // Retry in 30 seconds.
                db.pendingSyncQueueDao().markWaiting(
                    item.queueId,
                    now,
                    now + 30_000L,
                    e.message,
                )
            } catch (e: Exception) {
                // Reached only for exceptions other than HttpException and
                // WaitingForProductException, which are caught above.
                failQueueItem(item, now, e.message ?: e.toString())
            }
        }
        return encounteredAuthFailure
    }

    private class WaitingForProductException(message: String) : Exception(message)

    private companion object {
        /**
         * Anchored only at the start, so a value with fractional seconds or a zone suffix still
         * passes. Both layouts are fixed-width and zero-padded, which makes plain string order
         * match time order.
         */
        val STORED_TIMESTAMP = Regex("""^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}:\d{2}""")
    }
}
