package co.misaro.betterpos.update

/**
 * The rules that decide, from observable facts only, when the POS may check for and offer to
 * install an update. Pure (no Android, no I/O) so the whole policy is unit-testable.
 */
object AutoUpdatePolicy {

  /** How the current page is being viewed. */
  enum class PageKind {
    /** The POS cart screen; probe the cart to decide idleness. */
    POS,

    /** A place a cashier rests between tasks (the dashboard home, sign-in/sign-out, login). */
    RESTING,

    /** Anywhere else. */
    OTHER,
  }

  /** Classifies a dashboard path. `null` or an unknown page is treated as [PageKind.OTHER], the safe default. */
  fun pageKind(path: String?): PageKind {
    // Trailing slashes are dropped first, so "/dashboard/pos/" still matches the POS rule,
    // "/dashboard///" becomes "/dashboard", and "/" becomes "", the root. A null path returns
    // OTHER without any matching.
    val trimmed = path?.trimEnd('/') ?: return PageKind.OTHER
    return when {
      // This branch is tested first and only checks the end of the path, so any prefix is
      // accepted: "/login/dashboard/pos" counts as POS, not RESTING. Deeper pages such as
      // "/dashboard/pos/x" fall through to OTHER.
      trimmed.endsWith("/dashboard/pos") -> PageKind.POS
      // The dashboard home must match exactly, so "/dashboard/settings" is OTHER. The sign-in,
      // sign-out and login rules are prefix tests, so "/login/reset" or "/sign-inx" also count as
      // RESTING.
      trimmed == "" || trimmed == "/dashboard" ||
          trimmed.startsWith("/sign-in") || trimmed.startsWith("/sign-out") ||
          trimmed.startsWith("/login") -> PageKind.RESTING
      else -> PageKind.OTHER
    }
  }

  /** No update check before this long into the session. */
  const val FIRST_CHECK_AFTER_MS: Long = 2 * 60_000L

  /** Steady-state interval between update checks. */
  const val CHECK_EVERY_MS: Long = 6 * 60 * 60_000L

  /** Wait after a failed check before the next attempt, rather than a full interval later. */
  const val RETRY_AFTER_FAILURE_MS: Long = 30 * 60_000L

  /** An update that was offered is not offered again until this passes. */
  const val OFFER_AGAIN_AFTER_MS: Long = 30 * 60_000L

  /** Time since the last check after which a recheck is due. */
  const val RECHECK_AFTER_MS: Long = 60 * 60_000L

  /**
   * The POS must have been quiet (no input, no sync in flight) for at least this long before an
   * install may be offered.
   */
  const val QUIET_FOR_MS: Long = 60_000L

  /**
   * While the POS is open, how often to probe it for "between sales" (see [POS_IDLE_SCRIPT]) so
   * the prompt can appear soon after a sale leaves the cart empty.
   */
  const val BETWEEN_SALES_POLL_MS: Long = 15_000L

  /**
   * The cart-empty probe evaluated while the POS sits between sales. Returns `true` only when no
   * `.is-popup` element is open and both `p.products` and the order's products are empty; a
   * missing `window.POS` counts as idle, and any thrown error counts as busy so the update is held
   * back.
   */
  const val POS_IDLE_SCRIPT =
      "(function(){try{if(document.querySelector('.is-popup')){return false;}" +
          "var p=window.POS;if(!p){return true;}" +
          "var a=p.products&&typeof p.products.getValue==='function'?(p.products.getValue()||[]).length:0;" +
          "var o=p.order&&typeof p.order.getValue==='function'?((p.order.getValue()||{}).products||[]).length:0;" +
          "return a===0&&o===0;}catch(e){return false;}})()"

  /** The moment the first check happens for a session that started at [openedAt]. */
  fun firstCheckAt(openedAt: Long): Long = openedAt + FIRST_CHECK_AFTER_MS

  /** When the next check should happen after one that ran at [checkedAt] and [failed] or not. */
  fun nextCheckAt(checkedAt: Long, failed: Boolean): Long =
      checkedAt + if (failed) RETRY_AFTER_FAILURE_MS else CHECK_EVERY_MS

  /** Whether more than [RECHECK_AFTER_MS] has passed since the check at [lastCheckAt] (0 means none yet). */
  fun recheckDue(now: Long, lastCheckAt: Long): Boolean =
      lastCheckAt > 0 && now - lastCheckAt > RECHECK_AFTER_MS

  /**
   * The prompt-to-install gate: the app must be in front and online, no sync in flight, quiet for
   * [QUIET_FOR_MS], and the last offer (if any) at least [OFFER_AGAIN_AFTER_MS] ago.
   *
   * [lastInteractionAt] is 0 until any input is seen; `now - 0` is far past the idle window, so a
   * fresh session is quiet by definition and there is no need to special-case it.
   */
  fun mayOfferInstall(
      now: Long, lastOfferedAt: Long, lastInteractionAt: Long, syncing: Boolean,
      inFront: Boolean, online: Boolean,
  ): Boolean =
      inFront &&
          online &&
          !syncing &&
          now - lastInteractionAt >= QUIET_FOR_MS &&
          (lastOfferedAt == 0L || now - lastOfferedAt >= OFFER_AGAIN_AFTER_MS)
}
