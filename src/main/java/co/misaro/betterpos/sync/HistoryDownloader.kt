package co.misaro.betterpos.sync

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Downloads the server order history page by page: a resumable first fill or delta run, a weekly full refill and a
 * daily ID reconciliation. Every request waits until the POS is idle, and pages are separated by a pause.
 */
class HistoryDownloader(
   private val fetchPage: suspend (sinceVersion: String?, afterId: Long, pageSize: Int, withPermissions: Boolean) -> HistoryPage,
   private val fetchIds: suspend () -> HistoryPage,
   internal val store: Store,
   private val companyId: Long,
   private val storeId: Long?,
   private val waitForIdle: suspend () -> Boolean = historyDownloaderAlwaysIdle,
   private val pause: suspend (ms: Long) -> Unit = historyDownloaderDelay,
   private val now: () -> Long = historyDownloaderClock,
   private val pageSize: Int = PAGE_SIZE,
   private val maxPages: Int = MAX_PAGES_PER_RUN,
   private val pauseMs: Long = PAUSE_MS,
) {
   private val owner = KeptCatalog.ownerTag(companyId, storeId)
   // This is null when storeId is null, zero or negative.
   private val boundStore = storeId?.takeIf { it > 0 }

   interface Store {
      suspend fun loadState(): HistoryState?
      suspend fun loadProgress(): HistoryDownload?
      suspend fun loadRefill(): HistoryDownload?
      suspend fun applyPage(page: HistoryPage, deleted: List<Long>, next: HistoryDownload?, done: HistoryState?, refill: Boolean)
      suspend fun applyIds(ids: List<Long>, state: HistoryState)
      suspend fun saveAccess(access: HistoryAccess)
      suspend fun dropCursor()
      suspend fun clearProgress()
      suspend fun clearRefill()
   }

   data class Result(
      val pages: Int,
      val documents: Int,
      val deleted: Int,
      val firstFill: Boolean,
      val complete: Boolean,
      val reconciled: Boolean,
      val paused: Boolean,
      val total: Int?,
      val refilled: Boolean = false,
      val refilling: Boolean = false,
   )

   class Refused(val code: Int, val body: String, val retryAfterSeconds: Long? = null) : Exception("HTTP $code")

   /** An answer that names another company or store; thrown before any of its rows are written. */
   class OtherStore(val scope: HistoryScope) :
      Exception("The order history answer is for company ${scope.companyId}, store ${scope.storeId ?: "(every store)"}")

   suspend fun run(): Result {
      var pages = 0; var documents = 0; var deleted = 0
      var permissions: HistoryAccess? = null
      var complete = false; var reconciled = false
      var refilled = false; var refilling = false
      val loaded = store.loadState()
      /**
       * A state of another owner is ignored, but it still counts in hadState. So a first fill over
       * it does not count as a fresh ID reconciliation.
       */
      var state = loaded?.takeIf { it.owner == owner }
      val hadState = loaded != null
      // Resume a run.
      val progress = resumable(store.loadProgress(), clear = { clearProgressStep() })
      var download = progress ?: newRun(since = if (state != null && !cursorStale(state)) state.cursor else null)
      val firstFill = download.since == null
      while (pages < maxPages) {
         // Earlier pages have already been stored with their progress, so the next run resumes
         // from afterId.
         if (!mayAsk(pages)) {
            return Result(pages, documents, deleted, firstFill, complete = false, reconciled = false, paused = true,
               total = download.total)
         }
         // Ask for permissions only on the first page of a run.
         val wantPermissions = download.afterId == 0L
         val page = try {
            fetchPage(download.since, download.afterId, pageSize, wantPermissions)
         } catch (refused: Refused) {
            // Only a delta request drops the cursor. The refusal is rethrown in every case.
            if (download.since != null && refusesCursor(refused)) store.dropCursor()
            throw refused
         }
         accept(page.scope)
         val owned = ownDocuments(page)
         val progressed = page.nextAfterId > download.afterId
         download = download.copy(
            runVersion = if (wantPermissions || download.runVersion == null) page.serverVersion else download.runVersion,
            afterId = if (progressed) page.nextAfterId else download.afterId,
            total = if (wantPermissions) page.totalOrders else download.total,
            received = download.received + owned.documents.size,
            windowFrom = page.windowFrom ?: download.windowFrom,
            windowDays = page.windowDays ?: download.windowDays,
            // Only the first page of a run sets its context.
            context = if (wantPermissions) (page.context ?: download.context) else download.context,
            // A run is partial once any kept document lacks its details.
            partial = download.partial || owned.documents.any { !it.hasDetails },
         )
         // A page that says hasMore without raising nextAfterId ends the run here instead of
         // asking for the same page again.
         val more = page.hasMore && page.documents.isNotEmpty() && progressed // guard: never loop without progress
         // The final state is built only on the last page. Its cursor is the run version moved
         // back REWIND_SECONDS, so the next delta overlaps this one. An unparseable version gives
         // a null cursor, which makes the next run a first fill.
         val doneState = if (more) null else HistoryState(
            owner = owner,
            cursor = download.runVersion?.let { rewind(it) },
            asOf = download.runVersion,
            windowFrom = download.windowFrom,
            windowDays = download.windowDays,
            fullAtMs = if (firstFill) now() else state?.fullAtMs ?: 0L,
            // A first fill without any earlier state counts as a fresh ID reconciliation.
            idsAtMs = when {
               firstFill && !hadState -> now()
               // Here idsAtMs stays at zero, so idsDue forces a reconciliation in this same run
               // when pages remain.
               firstFill || state == null -> 0L
               else -> state.idsAtMs
            },
            completedAtMs = now(),
            context = download.context ?: state?.context,
            partialAtMs = if (download.partial) now() else if (firstFill || state == null) 0L else state.partialAtMs,
         )
         // Deletions come only from the first page of a run. Each page hands either the resumable
         // progress or the final state to applyPage, never both.
         store.applyPage(owned, if (wantPermissions) page.deleted else emptyList(), next = if (more) download else null, done = doneState, refill = false)
         page.permissions?.let { permissions = it; store.saveAccess(it) }
         pages += 1; documents += owned.documents.size; deleted += if (wantPermissions) page.deleted.size else 0
         if (doneState != null) {
            state = doneState
            complete = true
            break
         }
      }
      /**
       * A finished first fill is already full, so any saved refill progress is discarded.
       */
      if (complete && firstFill) clearRefillStep()
      // Weekly full refill, also started early to recover missing details when access allows it.
      val still = state
      if (complete && !firstFill && still != null) {
         val savedRefill = store.loadRefill()
         val refillRun = resumable(savedRefill, clear = { clearRefillStep() })
         val shouldRefill = refillRun != null || refillDue(still) || (still.partialAtMs > 0L && permissions?.details == true)
         if (shouldRefill) {
            var refillDownload = refillRun ?: newRun(since = null)
            refilling = true
            // The refill uses the same page budget as the delta. If it runs out, the refill
            // progress stays saved and the result reports refilling.
            pages@ while (pages < maxPages) {
               if (!mayAsk(pages)) break@pages
               // A refill request always has no cursor and asks for no permissions. Its deletions
               // are never applied.
               val page = fetchPage(null, refillDownload.afterId, pageSize, false)
               accept(page.scope)
               val owned = ownDocuments(page)
               val progressed = page.nextAfterId > refillDownload.afterId
               refillDownload = refillDownload.copy(
                  runVersion = refillDownload.runVersion ?: page.serverVersion,
                  afterId = if (progressed) page.nextAfterId else refillDownload.afterId,
                  total = refillDownload.total ?: page.totalOrders,
                  received = refillDownload.received + owned.documents.size,
                  windowFrom = page.windowFrom ?: refillDownload.windowFrom,
                  windowDays = page.windowDays ?: refillDownload.windowDays,
                  partial = refillDownload.partial || owned.documents.any { !it.hasDetails },
               )
               val more = page.hasMore && page.documents.isNotEmpty() && progressed
               val refillDone = if (more) null else still.copy(
                  windowFrom = refillDownload.windowFrom ?: still.windowFrom,
                  windowDays = refillDownload.windowDays ?: still.windowDays,
                  fullAtMs = now(),
                  // Force an ID reconciliation after a refill.
                  idsAtMs = 0L,
                  completedAtMs = now(),
                  // An earlier partial mark is kept only if it was set during this refill.
                  partialAtMs = if (refillDownload.partial) now()
                  else if (still.partialAtMs >= refillDownload.startedAtMs) still.partialAtMs else 0L,
               )
               store.applyPage(owned, emptyList(), next = if (more) refillDownload else null, done = refillDone, refill = true)
               page.permissions?.let { permissions = it; store.saveAccess(it) }
               pages += 1; documents += owned.documents.size
               if (refillDone != null) {
                  state = refillDone
                  refilled = true
                  refilling = false
                  break@pages
               }
            }
         }
      }
      // Reconcile the complete ID list when it is due.
      val current = state
      /**
       * The ID list is fetched only when the page budget is not spent. If the answer has no ids,
       * nothing is written and reconciled stays false.
       */
      if (complete && current != null && pages < maxPages && idsDue(current)) {
         if (mayAsk(pages)) {
            val page = fetchIds()
            accept(page.scope)
            page.ids?.let { ids ->
               val verifiedAt = now()
               // The verification time is stored together with the applied IDs.
               val updated = current.copy(
                  windowFrom = page.windowFrom ?: current.windowFrom,
                  windowDays = page.windowDays ?: current.windowDays,
                  idsAtMs = verifiedAt,
               )
               store.applyIds(ids, updated)
               reconciled = true
            }
         }
      }
      return Result(pages, documents, deleted, firstFill, complete = complete, reconciled = reconciled,
         paused = !complete, total = download.total, refilled = refilled, refilling = refilling)
   }

   private suspend fun mayAsk(pages: Int): Boolean {
      // There is no pause before the first request. Every later request waits pauseMs, including
      // the refill and ID requests.
      if (pages > 0) pause(pauseMs) // never in rapid succession
      return waitForIdle()
   }

   private fun newRun(since: String?) =
      HistoryDownload(owner, since, runVersion = null, afterId = 0, total = null, received = 0, windowFrom = null,
         windowDays = null, context = null, startedAtMs = now())

   /** Returns saved progress of this owner that is younger than [RESUME_MAX_AGE_MS]; otherwise clears it. */
   private suspend fun resumable(download: HistoryDownload?, clear: suspend () -> Unit): HistoryDownload? {
      if (download == null) return null
      val sameTenant = download.owner == owner
      // Progress from another owner, progress at least a day old, and progress with a start time
      // in the future (clock moved back) are all cleared rather than resumed.
      if (sameTenant && (now() - download.startedAtMs) in 0 until RESUME_MAX_AGE_MS) return download
      clear()
      return null
   }

   private fun accept(scope: HistoryScope?) {
      if (scope == null) return
      // A scope without a store id is accepted. When storeId is zero or negative, boundStore is
      // null, so the scope's store must equal storeId itself.
      val storeMismatch = scope.storeId != null && scope.storeId != boundStore && scope.storeId != storeId
      if (scope.companyId != companyId || storeMismatch) throw OtherStore(scope)
   }

   /** Drops documents known to belong to another store when the downloader is bound to one store. */
   private fun ownDocuments(page: HistoryPage): HistoryPage {
      // When no store is bound, every document is kept. Documents whose store is unknown are
      // always kept.
      val expected = boundStore ?: return page
      val kept = page.documents.filter { document ->
         !document.storeKnown || document.storeId == expected
      }
      return if (kept.size == page.documents.size) page else page.copy(documents = kept)
   }

   private fun cursorStale(state: HistoryState): Boolean {
      // For example, 30 days × 86_400_000 ms gives 2_592_000_000 ms. A negative age also makes the
      // cursor stale.
      val window = (state.windowDays?.takeIf { it > 0 } ?: WINDOW_DAYS) * DAY_MS
      val age = now() - state.completedAtMs
      return age !in 0 until window
   }

   // A zero time or a clock that moved back makes the refill due at once. Otherwise it is due
   // after 604_800_000 ms.
   private fun refillDue(state: HistoryState): Boolean =
      state.fullAtMs <= 0L || (now() - state.fullAtMs).let { it < 0 || it >= REFILL_EVERY_MS }

   private fun idsDue(state: HistoryState): Boolean = state.idsAtMs <= 0L || (now() - state.idsAtMs).let { it < 0 || it >= RECONCILE_EVERY_MS }

   companion object {
      private const val DAY_MS = 86_400_000L
      const val PAGE_SIZE = 200
      const val WINDOW_DAYS = 30                      // used when a state has no positive window_days
      const val REFILL_EVERY_MS = 7 * DAY_MS          // weekly refill
      const val RECONCILE_EVERY_MS = DAY_MS
      const val REWIND_SECONDS = 600L
      const val PAUSE_MS = 1_000L                     // between pages, never in rapid succession
      const val MAX_PAGES_PER_RUN = 8
      /** Saved progress is resumed only while it is younger than this. */
      const val RESUME_MAX_AGE_MS = DAY_MS

      private val WALL_CLOCK = Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}$""")

      /**
       * Rewinds the server wall-clock version by [seconds] and formats it as "yyyy-MM-dd HH:mm:ss" (UTC).
       * Returns null when the version does not parse.
       */
      fun rewind(serverVersion: String, seconds: Long = REWIND_SECONDS): String? {
         // The ISO 'T' becomes a space, and anything after the seconds (fractions, offset) is cut
         // off.
         val wall = serverVersion.trim().replace('T', ' ').take(19)
         // SimpleDateFormat keeps mutable state, so each call builds its own instance.
         val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
         }
         return try {
            // parse() ignores trailing text, so the regex enforces the exact shape first.
            // Non-lenient parsing rejects out-of-range fields with a ParseException.
            if (!WALL_CLOCK.matches(wall)) return null
            val version = format.parse(wall) ?: return null
            // With the default 600 seconds, 600_000 ms are subtracted, which moves the version
            // back ten minutes.
            format.format(Date(version.time - seconds * 1000))
         } catch (e: ParseException) {
            null
         }
      }

      /** Whether the server refused the since cursor itself. */
      fun refusesCursor(refused: Refused): Boolean =
         refused.code == 422 || (refused.code == 500 && "server_version" in refused.body)
   }
}
