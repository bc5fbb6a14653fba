package co.misaro.betterpos.sync

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max

class HistoryFinder(
    private val source: Source,
    storeId: Long? = null
) {

    /** Store to scope by; a missing or non-positive id means the whole company. */
    private val storeId: Long? = if (storeId != null && storeId > 0) storeId else null

    /**
     * A rejected filter the shopper can act on: which field, and the
     * readable words.
     *
     * @param message Human-readable refusal.
     */
    class Refusal(val field: String, message: String) : Exception(message)

    /**
     * One validated set of filters. Numeric and date values are typed; free
     * text is only ever bound as a prepared parameter. */
    data class Criteria(
        /** Tab key, one of [TABS]. */
        val status: String,
        val mode: String,
        val search: String,
        val preset: String,
        /** `Y-m-d H:i:s`-shaped or null. */
        val from: String?,
        val to: String?,
        val registerId: Long?,
        /** Author id of a cashier. */
        val cashierId: Long?,
        val paymentType: String?,
        /** all | quick_sale | regular */
        val source: String,
        /** = > < >= <= */
        val amountOperator: String?,
        val amountValue: Double?,
        val page: Int,
        val perPage: Int
    )

    /** One exact product resolved from a product code. */
    data class ProductMatch(
        val productId: Long,
        /** Set when the code is a conversion: the search narrows to that
         * package. */
        val unitQuantityId: Long?,
        val unitId: Long?,
        /** Which column matched. */
        val matchedBy: String,
        val code: String,
        val name: String,
        val unitName: String?
    )

    /**
     * The inspectable trail of the interpretation: the customers a query
     * matched, the product a code resolved to, the exact order a code
     * matched. The result must always explain itself. */
    sealed class Search(val kind: String) {
        /** No query at all. */
        object None : Search("none")
        /** General search over orders, customers, cashiers and line names. */
        class Text(val text: String, val tokens: List<String>, val customers: Int, val cashierIds: List<Long> = emptyList()) : Search("text")
        /** Customer mode: customer fields only. */
        class Customer(val tokens: List<String>, val customers: Int) : Search("customer")
        /** An exact order code typed without surrounding words. */
        class OrderExact(val text: String) : Search("order_exact")
        /** Order mode. */
        class Order(val text: String) : Search("order")
        /** A quick-sale bill number. */
        class QuickSaleBill(val text: String) : Search("quick_sale_bill")
        /** Product mode without a resolvable code: line names only. */
        class ProductText(val productIds: List<Long>, val tokens: List<String>) : Search("product_text")
        /** A product code that resolved to one product. */
        class Product(val match: ProductMatch) : Search("product")

        val product: ProductMatch? get() = (this as? Product)?.match
        val matchedProducts: Int? get() = when (this) { is Product -> 1; is ProductText -> productIds.size; else -> null }
        val matchedCustomers: Int? get() = when (this) { is Customer -> customers; is Text -> customers; else -> null }
        /**
         * Only these searches can mark order lines as hits. lineMatches returns false for the
         * rest.
         */
        val listsLines: Boolean get() = this is Product || this is ProductText || this is Text
    }

    /** A half-open date window: from inclusive, to exclusive. */
    data class Range(val from: String?, val to: String?)

    /** @property currentPage 1-based. */
    data class Answer(
        val documents: List<String>,
        val total: Int,
        val perPage: Int,
        val currentPage: Int,
        val lastPage: Int,
        val counts: LinkedHashMap<String, Int>,
        val rangePreset: String,
        val rangeFrom: String?,
        val rangeTo: String?,
        val criteria: Criteria,
        val search: Search
    )

    /** The read-only data source. */
    interface Source {
        /** Order count per payment status. */
        suspend fun statusCounts(query: SqlQuery): Map<String, Int>
        /** First column of each row. */
        suspend fun longs(query: SqlQuery): List<Long>
        /** Id and text pairs. */
        suspend fun idTexts(query: SqlQuery): List<Pair<Long, String>>
        /** First column of each row, as text. */
        suspend fun strings(query: SqlQuery): List<String>
        suspend fun resolveProductCode(code: String): ProductMatch?
        suspend fun productIdsNamed(tokens: List<String>, limit: Int): List<Long>
    }

    /**
     * args are positional and must follow the order of the '?' placeholders in sql.
     */
    data class SqlQuery(val sql: String, val args: List<Any?>)

    // --- scoping --------------------------------------------------------

    /** The company, and the store when one is set. */
    private fun scope(companyId: Long): SqlQuery =
        when (val store = storeId) {
            /**
             * Every query built on this must alias the orders table as o.
             */
            null -> SqlQuery("o.company_id = ?", listOf(companyId))
            else -> SqlQuery("o.company_id = ? AND o.store_id = ?", listOf(companyId, store))
        }

    // --- the whole pipeline ---------------------------------------------

    /**
     * Interpret the query, apply every scope and filter at once, then return
     * ONE tab and the COUNT OF EVERY TAB under exactly those same filters. */
    suspend fun find(companyId: Long, input: Map<String, String?>, today: String): Answer {
        val criteria = criteria(input)
        val range = range(criteria, today)
        val search = interpret(companyId, criteria)
        val base = where(companyId, range, criteria, search)
        // The counts use the same WHERE clause as the list, without the status filter, so every
        // tab is counted under identical filters.
        val countRows = source.statusCounts(SqlQuery(
            "SELECT o.payment_status AS payment_status, COUNT(*) AS total FROM history_orders o WHERE ${base.sql} GROUP BY o.payment_status",
            base.args
        ))
        val counts = LinkedHashMap<String, Int>()
        for ((key, statuses) in TABS) {
            var sum = 0
            // A status with no rows counts as 0. Statuses not listed in any tab are never counted.
            for (status in statuses) sum += countRows[status] ?: 0
            counts[key] = sum
        }
        // getValue cannot fail here because criteria() rejects any status that is not a TABS key.
        val statuses = TABS.getValue(criteria.status)
        val total = counts.getValue(criteria.status)
        // Offset is a Long because page can reach Int.MAX_VALUE, and multiplying by up to 50 would
        // overflow an Int. For example, page 3 with 20 per page gives offset 40.
        val offset = (criteria.page - 1).toLong() * criteria.perPage
        // A page past the end skips the query entirely. Ordering by id after created_at keeps
        // paging stable when timestamps tie.
        val documents = if (offset >= total) listOf() else source.strings(SqlQuery(
            "SELECT o.doc FROM history_orders o WHERE ${base.sql} AND o.payment_status IN (${statuses.joinToString { "?" }}) ORDER BY o.created_at DESC, o.id DESC LIMIT ? OFFSET ?",
            base.args + statuses + criteria.perPage + offset
        ))
        val (rangePreset, rangeFrom, rangeTo) = describe(criteria, range)

        // lastPage is at least 1 even when total is 0. For example, 41 rows at 20 per page gives
        // 3.
        return Answer(
            documents,
            total,
            criteria.perPage,
            criteria.page,
            max(1, ceil(total.toDouble() / criteria.perPage).toInt()),
            counts,
            rangePreset, rangeFrom, rangeTo, criteria, search
        )
    }

    // --- interpretation --------------------------------------------------

    /** What the user is searching for. */
    suspend fun interpret(companyId: Long, criteria: Criteria): Search {
        val search = criteria.search
        // criteria() has already trimmed the search, so blank input means no search filter.
        if (search.isEmpty()) return Search.None
        val tokens = tokens(search)

        // An explicit mode skips the cascade below. In "all", the checks run in order and the
        // first hit wins, so text that is both an order code and a product code is read as an
        // order.
        when (criteria.mode) {
            "customer" -> return Search.Customer(tokens, customersMatching(companyId, tokens))
            "order" -> return Search.Order(search)
            "product" -> {
                val match = resolve(search)
                return if (match != null) Search.Product(match) else productText(tokens)
            }
            else -> {}
        }

        // 1) An exact order code typed without surrounding words.
        if (exactOrderCode(companyId, search)) return Search.OrderExact(search)
        // 2) A quick-sale bill/order number.
        if (quickSaleBillExists(companyId, search)) return Search.QuickSaleBill(search)
        // 3) A product code.
        val match = resolve(search)
        if (match != null) return Search.Product(match)
        // 4) General search: order no./title/bill, customer fields, cashiers,
        // line names.
        return Search.Text(search, tokens, customersMatching(companyId, tokens), cashierIds(companyId, search))
    }

    /** A single code without whitespace, at most 80 characters, resolves to
     * one product. */
    private suspend fun resolve(text: String): ProductMatch? {
        val code = text.trim()
        // Text with whitespace, or longer than 80 characters, is never looked up as a code.
        if (code.isEmpty() || code.any { it.isWhitespace() } || code.length > 80) return null
        return source.resolveProductCode(code)
    }

    /** Line-name match. Customer fields are not consulted here. */
    private suspend fun productText(tokens: List<String>) =
        Search.ProductText(if (tokens.isEmpty()) listOf() else source.productIdsNamed(tokens, MAX_MATCHES), tokens)

    private suspend fun exactOrderCode(companyId: Long, text: String): Boolean {
        // An order code never contains whitespace.
        if (text.any { it.isWhitespace() }) return false
        val base = scope(companyId)
        // With no '%' around it, this LIKE needs the whole code to match, case-insensitively
        // through the _lc column. '_' still matches any single character.
        return source.longs(SqlQuery(
            "SELECT o.id FROM history_orders o WHERE ${base.sql} AND o.code_lc LIKE ? LIMIT 1",
            base.args + lower(likeSafe(text))
        )).isNotEmpty()
    }

    private suspend fun quickSaleBillExists(companyId: Long, text: String): Boolean {
        val base = scope(companyId)
        return source.longs(SqlQuery(
            "SELECT o.id FROM history_orders o WHERE ${base.sql} AND o.qs_bill_lc LIKE ? LIMIT 1",
            base.args + lower(likeSafe(text))
        )).isNotEmpty()
    }

    /** How many distinct customers match every token. */
    private suspend fun customersMatching(companyId: Long, tokens: List<String>): Int {
        // No tokens means no query and a count of 0.
        if (tokens.isEmpty()) return 0
        val base = scope(companyId)
        val value = source.longs(SqlQuery(
            "SELECT COUNT(DISTINCT o.customer_id) FROM history_orders o WHERE ${base.sql} AND o.customer_id IS NOT NULL AND ${tokens.joinToString(" AND ") { "o.customer_text LIKE ?" }}",
            base.args + tokens.map { "%$it%" }
        )).firstOrNull()
        return value?.toInt() ?: 0
    }

    /** Every cashier with a display field containing the query, at most
     * [MAX_CASHIERS], sorted by id. */
    private suspend fun cashierIds(companyId: Long, text: String): List<Long> {
        // The needle is not lowercased here because likeContains lowercases both sides.
        val needle = likeSafe(text)
        val base = scope(companyId)
        // DISTINCT applies to the (id, text) pair, so one author can come back several times. That
        // is why the ids are deduplicated again before sorting and capping.
        val distinct = source.idTexts(SqlQuery(
            "SELECT DISTINCT o.author_id AS id, o.cashier_text AS text FROM history_orders o WHERE ${base.sql} AND o.author_id IS NOT NULL",
            base.args
        ))
        // The cashier text holds several display fields joined by the
        // separator; the query must be found within a single field.
        return distinct.filter { (_, fields) ->
            fields.split(CASHIER_FIELD_SEPARATOR).any { likeContains(it, needle) }
        }.map { it.first }.distinct().sorted().take(MAX_CASHIERS)
    }

    // --- the one WHERE clause: shared by the list and every tab count -----

    /**
     * Built ONCE and used by both the order list and every tab count, so the
     * two can never disagree about what they are counting.
     */
    fun where(companyId: Long, range: Range?, criteria: Criteria, search: Search): SqlQuery {
        val base = scope(companyId)
        val parts = StringBuilder(base.sql)
        val args = base.args.toMutableList()

        if (range?.from != null) { parts.append(" AND o.created_at >= ?"); args.add(range.from) }
        // An exclusive upper bound, so "to" never includes the instant at its edge.
        if (range?.to != null) { parts.append(" AND o.created_at < ?"); args.add(range.to) } // half-open
        if (criteria.registerId != null) { parts.append(" AND o.register_id = ?"); args.add(criteria.registerId) }
        if (criteria.cashierId != null) { parts.append(" AND o.author_id = ?"); args.add(criteria.cashierId) }
        if (criteria.paymentType != null) {
            // The type is wrapped in '|' so instr only finds it where it is bounded by '|' on both
            // sides of o.payments.
            parts.append(" AND instr(o.payments, ?) > 0")
            args.add("|${criteria.paymentType}|")
        }
        if (criteria.amountOperator != null && criteria.amountValue != null) {
            // The operator spliced into the SQL text is the allow-list entry, not the input.
            // criteria() only sets it when it is in the list, so first() finds a match.
            val operator = AMOUNT_OPERATORS.first { it == criteria.amountOperator }
            parts.append(" AND o.total $operator ?"); args.add(criteria.amountValue)
        }
        // "all" adds no condition.
        if (criteria.source == "quick_sale") parts.append(" AND o.quick_sale = 1")
        else if (criteria.source == "regular") parts.append(" AND o.quick_sale = 0")

        when (search) {
            is Search.None -> {}
            is Search.QuickSaleBill -> {
                parts.append(" AND o.qs_bill_lc LIKE ?"); args.add(lower(likeSafe(search.text)))
            }
            is Search.OrderExact -> {
                parts.append(" AND o.code_lc LIKE ?"); args.add(lower(likeSafe(search.text)))
            }
            is Search.Customer -> {
                // Search text made only of '%' leaves no tokens. Customer mode then matches no
                // order instead of every order.
                if (search.tokens.isEmpty()) { parts.append(" AND 1 = 0") }
                else {
                    parts.append(" AND (").append(search.tokens.joinToString(" AND ") { "o.customer_text LIKE ?" }).append(")")
                    args.addAll(search.tokens.map { "%$it%" })
                }
            }
            is Search.Order -> {
                // likeSafe only strips '%', so '_' in the text still acts as a single-character
                // wildcard.
                val needle = "%${lower(likeSafe(search.text))}%"
                parts.append(" AND (o.code_lc LIKE ? OR o.title_lc LIKE ? OR o.qs_bill_lc LIKE ?)")
                args.addAll(listOf(needle, needle, needle))
            }
            is Search.Product -> {
                val product = search.match
                // The subquery repeats the company filter on history_lines. The unit narrowing
                // below mirrors lineMatches.
                parts.append(" AND o.id IN (SELECT l.order_id FROM history_lines l WHERE l.company_id = ? AND l.product_id = ?")
                args.addAll(listOf(companyId, product.productId))
                if (product.unitQuantityId != null) {
                    parts.append(" AND (l.unit_quantity_id = ? OR l.base_unit_source_id = ?)")
                    args.addAll(listOf(product.unitQuantityId, product.unitQuantityId))
                } else if (product.unitId != null) {
                    parts.append(" AND l.unit_id = ?"); args.add(product.unitId)
                }
                parts.append(")")
            }
            is Search.ProductText -> {
                val clauses = mutableListOf<String>()
                // The company id is added before any product ids or tokens. Its placeholder comes
                // first in the subquery text, even though the clauses are joined later, and args
                // must follow placeholder order.
                args.add(companyId)
                if (search.productIds.isNotEmpty()) {
                    clauses.add("l.product_id IN (${search.productIds.joinToString { "?" }})")
                    args.addAll(search.productIds)
                }
                if (search.tokens.isNotEmpty()) {
                    clauses.add("(" + search.tokens.joinToString(" AND ") { "l.name_lc LIKE ?" } + ")")
                    args.addAll(search.tokens.map { "%$it%" })
                }
                // If there are neither product ids nor tokens, the subquery matches nothing.
                parts.append(" AND o.id IN (SELECT l.order_id FROM history_lines l WHERE l.company_id = ? AND (").append(if (clauses.isEmpty()) "1 = 0" else clauses.joinToString(" OR ")).append("))")
            }
            is Search.Text -> {
                val needle = "%${lower(likeSafe(search.text))}%"
                val clauses = mutableListOf("o.code_lc LIKE ?")
                args.add(needle)
                clauses.add("o.title_lc LIKE ?")
                args.add(needle)
                if (search.tokens.isNotEmpty()) {
                    clauses.add("(" + search.tokens.joinToString(" AND ") { "o.customer_text LIKE ?" } + ")")
                    args.addAll(search.tokens.map { "%$it%" })
                }
                if (search.cashierIds.isNotEmpty()) {
                    clauses.add("o.author_id IN (${search.cashierIds.joinToString { "?" }})")
                    args.addAll(search.cashierIds)
                }
                clauses.add("o.qs_bill_lc LIKE ?")
                args.add(needle)
                if (search.tokens.isNotEmpty()) {
                    // The subquery's company placeholder comes before the token placeholders, so
                    // companyId is added first. Each clause's args are added right after the
                    // clause itself, keeping args in step with the OR list.
                    clauses.add("o.id IN (SELECT l.order_id FROM history_lines l WHERE l.company_id = ? AND " + search.tokens.joinToString(" AND ") { "l.name_lc LIKE ?" } + ")")
                    args.add(companyId)
                    args.addAll(search.tokens.map { "%$it%" })
                }
                parts.append(" AND (").append(clauses.joinToString(" OR ")).append(")")
            }
        }
        return SqlQuery(parts.toString(), args)
    }

    companion object {
        /** The order tabs and the payment statuses each one covers. */
        val TABS: Map<String, List<String>> = linkedMapOf(
            "hold" to listOf("hold"),
            "unpaid" to listOf("unpaid", "due"),
            "partially_paid" to listOf("partially_paid", "partially_due"),
            "paid" to listOf("paid", "refunded", "partially_refunded"),
            "void" to listOf("order_void")
        )
        val MODES = listOf("all", "order", "product", "customer")
        val PRESETS = listOf("all", "today", "yesterday", "last_7_days", "this_week", "this_month", "last_month", "custom")
        val SOURCES = listOf("all", "quick_sale", "regular")
        val AMOUNT_OPERATORS = listOf("=", ">", "<", ">=", "<=")
        /** Joins the display fields inside a cashier text. */
        const val CASHIER_FIELD_SEPARATOR = "\u001f"
        const val PER_PAGE = 20
        const val MAX_PER_PAGE = 50
        /** How many distinct products a text query may span. */
        const val MAX_MATCHES = 500
        const val MAX_CASHIERS = 50

        /**
         * Validate the criteria.
         *
         * @throws Refusal on anything outside the allow‑lists below.
         */
        fun criteria(input: Map<String, String?>): Criteria {
            val status = input["status"] ?: "hold"
            val mode = input["mode"] ?: "all"
            val preset = input["preset"] ?: "all"
            if (!TABS.containsKey(status)) {
                throw Refusal("status", "Choose one of the order tabs.")
            }
            if (!MODES.contains(mode)) {
                throw Refusal("mode", "Choose what to search: All, Order, Product or Customer.")
            }
            if (!PRESETS.contains(preset)) {
                throw Refusal("preset", "Choose a date range from the list.")
            }
            val source = input["source"] ?: "all"
            if (!SOURCES.contains(source)) {
                throw Refusal("source", "Choose All orders, Quick Sales or Regular sales.")
            }
            // from and to are read only for the custom preset. Otherwise they are ignored.
            val from = if (preset == "custom") dateTime(input["from"], "from") else null
            val to = if (preset == "custom") dateTime(input["to"], "to") else null
            // A plain string comparison is enough because both values are normalized to
            // fixed-width yyyy-MM-dd HH:mm:ss.
            if (from != null && to != null && from > to) {
                throw Refusal("from", "The From date and time cannot be later than the To date and time.")
            }
            val amountOperator = input["amount_operator"]
            val amountValue = input["amount_value"]
            // The amount filter needs both an operator and a value. Either one alone is ignored
            // without a refusal.
            val hasAmount = !amountOperator.isNullOrEmpty() && !amountValue.isNullOrEmpty()
            if (hasAmount && (!AMOUNT_OPERATORS.contains(amountOperator) || !amountValue!!.isNumeric())) {
                throw Refusal("amount_value", "Enter an amount and a comparison (=, >, <, >=, <=).")
            }

            // Truncation counts code points, so a surrogate pair is never split at the
            // 120-character limit.
            val search = (input["search"] ?: "").trim()
                .let { if (it.codePointCount(0, it.length) > 120) it.substring(0, it.offsetByCodePoints(0, 120)) else it }

            // page and per_page go through phpInt. For example, per_page "abc" becomes 1, "100"
            // becomes 50 and "-5" becomes 1. page is clamped to the Int range, then raised to at
            // least 1.
            return Criteria(
                status,
                mode,
                search,
                preset,
                from,
                to,
                positiveId(input["register_id"]),
                positiveId(input["cashier_id"]),
                input["payment_type"]?.takeIf { it.isNotEmpty() }?.take(100),
                source,
                if (hasAmount) amountOperator else null,
                if (hasAmount) amountValue!!.trim().toDouble() else null,
                maxOf(1, phpInt(input["page"] ?: "1").coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()),
                minOf(MAX_PER_PAGE, maxOf(1, phpInt(input["per_page"] ?: PER_PAGE.toString()).coerceIn(-1, MAX_PER_PAGE.toLong()).toInt()))
            )
        }

        /**
         * Accept the shopper's readable shorthand, so a filter typed by hand
         * still works. "" and null mean open‑ended — but only because the
         * shopper left it empty, never because it failed to parse. */
        @Throws(Refusal::class)
        fun dateTime(value: String?, field: String): String? {
            if (value == null || value.trim().isEmpty()) return null
            // Replacing 'T' lets an ISO-style separator, as in 2026-11-15T10:30, be accepted.
            val value = value.trim().replace('T', ' ')
            return when {
                // validStamp rejects shapes that match the pattern but are not real times, such as
                // 2026-02-30 00:00:00.
                Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$").matches(value) && validStamp(value) -> value
                Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$").matches(value) && validStamp("$value:00") ->
                    // A "to" typed without seconds still means its whole minute.
                    if (field == "to") "$value:59" else "$value:00"
                // A bare date covers the whole day: "from" starts at 00:00:00 and "to" ends at
                // 23:59:59.
                Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value) &&
                    validStamp("$value 00:00:00") -> if (field == "from") "$value 00:00:00" else "$value 23:59:59"
                else -> throw Refusal(field, "Use a date like 2026-11-15 and a time like 23:59:59.")
            }
        }

        /**
         * Preset → range. A relative preset is resolved against the store's
         * own "today" — the shopper picks "today", so it is theirs.
         */
        fun range(criteria: Criteria, today: String): Range? {
            fun dayStart(offset: Int): String = "${addDays(today, offset)} 00:00:00"

            // Every preset yields a half-open window. For example, last_7_days with today
            // 2026-11-15 spans 2026-11-09 00:00:00 up to 2026-11-16 00:00:00, which is seven days
            // including today. For custom, one second is added to the inclusive "to", so 23:59:59
            // becomes the next day's 00:00:00.
            return when (criteria.preset) {
                "today" -> Range(dayStart(0), dayStart(1))
                "yesterday" -> Range(dayStart(-1), dayStart(0))
                "last_7_days" -> Range(dayStart(-6), dayStart(1))
                "this_week" -> {
                    val monday = addDays(today, -daysSinceMonday(today))
                    Range("$monday 00:00:00", "${addDays(monday, 7)} 00:00:00")
                }
                "this_month" -> {
                    // substring(0, 8) keeps "yyyy-MM-", so 2026-11-15 becomes 2026-11-01. This
                    // requires today in yyyy-MM-dd form.
                    val firstDay = "${today.substring(0, 8)}01"
                    Range("$firstDay 00:00:00", "${addMonths(firstDay, 1)} 00:00:00")
                }
                "last_month" -> {
                    val firstDay = "${today.substring(0, 8)}01"
                    Range("${addMonths(firstDay, -1)} 00:00:00", "$firstDay 00:00:00")
                }
                "custom" ->
                    if (criteria.from == null && criteria.to == null) null
                    else Range(criteria.from, criteria.to?.let { addSeconds(it, 1) })
                else -> null
            }
        }

        /** Presets stay readable; custom reports the exact inclusive bounds
         * the shopper typed. */
        fun describe(criteria: Criteria, range: Range?): Triple<String, String?, String?> {
            if (range == null) {
                // A null range comes from preset "all", or from custom with both ends empty; the
                // latter still reports "custom".
                return Triple(if (criteria.preset != "custom") "all" else "custom", null, null)
            }
            // This undoes the exclusive bound for display. "today" is stored as next day 00:00:00
            // and is shown as today's 23:59:59.
            val to = range.to
            return Triple(criteria.preset, range.from, to?.let { addSeconds(it, -1) })
        }

        /**
         * Lowercase, split on whitespace and LIKE's '%', drop empties,
         * dedupe. Only the shopper's FIRST 6 words are used so a pasted
         * sentence cannot fan this into a huge OR — the whole string is still
         * kept in Criteria.search so nothing the user typed is hidden.
         */
        fun tokens(text: String): List<String> = lower(text).split(Regex("[\\s%]+"))
            .filter { it.isNotEmpty() }.distinct().take(6)

        /** Whether one order line is a hit for the search, as the WHERE
         * clause would count it. */
        fun lineMatches(
            search: Search,
            productId: Long?,
            unitQuantityId: Long?,
            baseUnitSourceId: Long?,
            unitId: Long?,
            name: String
        ): Boolean = when (search) {
            is Search.Product -> {
                val match = search.match
                // This mirrors the Product subquery in where(). A conversion code also accepts
                // lines whose base unit came from that package.
                productId == match.productId && when {
                    match.unitQuantityId != null ->
                        unitQuantityId == match.unitQuantityId || baseUnitSourceId == match.unitQuantityId
                    match.unitId != null -> unitId == match.unitId
                    else -> true
                }
            }
            is Search.ProductText ->
                (search.productIds.isNotEmpty() && productId != null && search.productIds.contains(productId)) ||
                    (search.tokens.isNotEmpty() && search.tokens.all { likeContains(name, it) })
            is Search.Text -> search.tokens.isNotEmpty() && search.tokens.all { likeContains(name, it) }
            else -> false
        }

        /**
         * Whether `needle` occurs in `haystack` with LIKE semantics: both
         * sides lowercased, and '_' matches any single character.
         */
        fun likeContains(haystack: String, needle: String): Boolean {
            val flat = Regex(
                lower(needle).map { if (it == '_') "." else Regex.escape(it.toString()) }.joinToString(""),
                RegexOption.DOT_MATCHES_ALL
            )
            return flat.containsMatchIn(lower(haystack))
        }

        private fun lower(text: String): String =
            text.lowercase(Locale.ROOT)

        /**
         * Only '%' is stripped; '_' stays a wildcard.
         */
        private fun likeSafe(text: String): String = text.replace("%", "")

        /**
         * Non-numeric values, and values of 0 or below, become null. "3.9" becomes 3.
         */
        private fun positiveId(value: String?): Long? =
            value?.takeIf { it.isNumeric() }?.let { phpInt(it) }?.takeIf { it > 0 }

        /** Whether the trimmed value is a plain decimal number. */
        private fun String?.isNumeric(): Boolean =
            this != null && trim().matches(Regex("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?$"))

        /**
         * PHP-style `(int)` cast of a string's leading numeric prefix; 0 when
         * there is none or it is not finite.
         */
        private fun phpInt(value: String): Long = Regex("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")
            .find(value.trimStart())?.value?.toDoubleOrNull()
            ?.takeIf { !it.isInfinite() && !it.isNaN() }?.toLong() ?: 0L

        /** The store's own "today" as a `yyyy-MM-dd` string. */
        fun storeToday(timezone: String?, nowMs: Long = System.currentTimeMillis()): String = formatIn(timezone, nowMs, "yyyy-MM-dd")

        /** The store's own "now" as `yyyy-MM-dd HH:mm:ss`. */
        fun storeNow(timezone: String?, nowMs: Long = System.currentTimeMillis()): String =
            formatIn(timezone, nowMs, "yyyy-MM-dd HH:mm:ss")

        private fun formatIn(timezone: String?, nowMs: Long, pattern: String): String {
            // A new formatter per call, since SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat(pattern, Locale.US)
            // A null or blank zone uses the JVM default. An unrecognized id makes
            // TimeZone.getTimeZone return GMT.
            format.timeZone = timezone?.takeIf { it.isNotBlank() }?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
            return format.format(Date(nowMs))
        }

        private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
            // UTC and strict: no local detail may shift the comparison.
            timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
        }

        /** Strict-parses the stamp, requiring a lossless round trip. */
        private fun validStamp(text: String): Boolean {
            val format = format("yyyy-MM-dd HH:mm:ss")
            return try {
                // A strict parse that formats back to different text is rejected as well.
                format.format(format.parse(text)!!) == text
            } catch (e: ParseException) {
                false
            }
        }

        // Pure calendar arithmetic on the date; java.util.Calendar handles
        // month ends and week days.
        private fun calendar(date: String): Calendar {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
            // Only the first 10 characters are parsed, so a full timestamp can be passed.
            calendar.time = format("yyyy-MM-dd").parse(date.substring(0, 10))!!
            return calendar
        }

        private fun addDays(date: String, days: Int): String {
            val format = format("yyyy-MM-dd")
            val calendar = calendar(date)
            calendar.add(Calendar.DAY_OF_MONTH, days)
            return format.format(calendar.time)
        }

        private fun addMonths(date: String, months: Int): String {
            val format = format("yyyy-MM-dd")
            val calendar = calendar(date)
            // Callers pass the first of a month, so adding months never hits month-end clamping.
            calendar.add(Calendar.MONTH, months)
            return format.format(calendar.time)
        }

        /**
         * Calendar numbers days from Sunday = 1 to Saturday = 7, so (day + 5) % 7 makes Monday 0
         * and Sunday 6. For example, Saturday is 7 and (7 + 5) % 7 = 5.
         */
        private fun daysSinceMonday(date: String): Int = (calendar(date).get(Calendar.DAY_OF_WEEK) + 5) % 7

        private fun addSeconds(stamp: String, seconds: Int): String {
            val format = format("yyyy-MM-dd HH:mm:ss")
            val parsed = format.parse(stamp)!!
            // The milliseconds are computed as a Long.
            return format.format(Date(parsed.time + seconds * 1000L))
        }
    }
}
