/*
 * Stand-in for the shop's backend, written from the app's callers alone (data/remote/ApiService.kt,
 * ui/MainActivity.kt's pages and token exchange, ui/ServerConfigActivity.kt's reachability check,
 * update/AppUpdateManager.kt, sync/ImageCacheManager.kt). It is not the real server.
 * This file: the HTTP side on the loopback address (JDK HttpServer): the plain-HTML web pages, the
 * web session and its token exchange, the bearer-token API, images and the self-update files; and
 * the in-process API tests use to start it, stop it and change its state. State: StubState.kt.
 */
package co.misaro.betterpos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StubBackend @JvmOverloads constructor(seedJson: String = defaultSeed()) {
    private val state = StubState(seedJson)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val random = SecureRandom()
    private val sessions = mutableMapOf<String, Session>()
    private val tokens = mutableMapOf<String, Session>()
    private val log = Collections.synchronizedList(mutableListOf<String>())

    /** The URL the app is pointed at, e.g. http://127.0.0.1:41234 (no trailing slash); empty until started. */
    @Volatile var baseUrl = ""
        private set

    private class Session(val xsrf: String, var userId: Long? = null, var storeId: Long? = null)

    /** Listens on 127.0.0.1 at [port] (0 = a free port) and returns the base URL. */
    @JvmOverloads
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val threads = Executors.newFixedThreadPool(4) { job -> Thread(job, "stub-backend").apply { isDaemon = true } }
        http.executor = threads
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        pool = threads
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ---- In-process API for tests ------------------------------------------------------------

    private fun <T> locked(block: StubState.() -> T): T = synchronized(state) { state.block() }

    /** Sets product fields; size fields (sale_price, quantity, mrp, barcode_aliases, ...) go to its default size. */
    fun changeProduct(id: Long, fields: Map<String, Any?>) = locked {
        val p = products[id] ?: error("No product $id")
        val size = defaultSize(p)
        fields.forEach { (key, value) -> if (key in SIZE_FIELDS && size != null) size[key] = value else p[key] = value }
        touch(p)
    }

    fun deleteProduct(id: Long) = locked { check(delete("products", id)) { "No product $id" } }

    /** Sets fields of a stored order (payment_status, total, title, ...); it then shows in later history deltas. */
    fun changeOrder(id: Long, fields: Map<String, Any?>) = locked { touch(orders[id]?.apply { putAll(fields) } ?: error("No order $id")) }

    fun deleteOrder(id: Long) = locked { check(delete("orders", id)) { "No order $id" } }

    /** Edits of [productId] are refused with HTTP 422 and [message]; a null message accepts them again. */
    @JvmOverloads
    fun refuseEdits(productId: Long, message: String? = "This product can't be edited from the POS.") = locked {
        if (message == null) refusedEdits.remove(productId) else refusedEdits[productId] = message
    }

    /** The app version the self-update endpoint offers, and the APK bytes it serves (sha256 and size from them). */
    fun setAppUpdate(versionCode: Int, versionName: String, apk: ByteArray) = locked {
        appVersionCode = versionCode; appVersionName = versionName; this.apk = apk
    }

    /** Every order-history request is answered [code] (e.g. 403, 429 with Retry-After) until called with null. */
    @JvmOverloads
    fun refuseHistory(code: Int?, message: String = "This action is unauthorized.", retryAfterSeconds: Long? = null) = locked {
        historyRefusal = code?.let { Refusal(it, message, retryAfterSeconds) }
    }

    /** The order-history permissions [username] gets: search ("find") and receipt details. */
    fun setHistoryAccess(username: String, find: Boolean, details: Boolean) = locked {
        val user = users.values.first { it["username"] == username }
        user["history_find"] = find; user["history_details"] = details
    }

    /** When true, the history answers every store's orders (scope without a store), not only the token's store. */
    fun historyAllStores(all: Boolean) = locked { historyAllStores = all }

    fun peoplePerPage(size: Int) = locked { peoplePerPage = size }

    /** Moves the server's clock (stamps, windows, versions) forward by [seconds]. */
    fun advanceClock(seconds: Long) = locked { clockOffsetSeconds += seconds }

    /** A copy of the product as the catalog would send it, or null when absent or deleted. */
    fun product(id: Long): Map<String, Any?>? = locked { products[id]?.let { parseJson(toJson(productJson(it, baseUrl))).row() } }

    /** Copies of the stored orders (uploads included), by id. */
    fun orders(): List<Map<String, Any?>> = locked { orders.values.map { parseJson(toJson(it)).row()!! } }

    /** "METHOD /path?query" of every request so far. */
    fun requests(): List<String> = synchronized(log) { log.toList() }

    /** Signs [username] in on the web as the sign-in form does; returns the Cookie header a browser would then send. */
    fun signInCookies(username: String): String = locked {
        val user = users.values.first { it["username"] == username }
        val (id, session) = newSession()
        session.userId = user["id"].long(); session.storeId = user["store_id"].long()
        "$SESSION_COOKIE=$id; XSRF-TOKEN=${URLEncoder.encode(session.xsrf, "UTF-8")}"
    }

    /** A bearer token for [username], as the token exchange would give. */
    fun issueToken(username: String): String = locked {
        val user = users.values.first { it["username"] == username }
        newToken(Session("", user["id"].long(), user["store_id"].long()))
    }

    /** Every bearer token stops working (401), as when the server ends the app's session. */
    fun revokeTokens() = locked { tokens.clear() }

    // ---- HTTP --------------------------------------------------------------------------------

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: List<String> = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val query = form(exchange.requestURI.rawQuery)
        val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
        val cookies = header("Cookie").orEmpty().split(';').mapNotNull { part ->
            part.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }.toMap()
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun json(): Row = runCatching { parseJson(body).row() }.getOrNull() ?: throw Refusal(400, "The body is not a JSON object.")
    }

    private class Reply(val code: Int, val type: String, val bytes: ByteArray, val headers: List<Pair<String, String>> = emptyList())

    private fun json(code: Int, value: Any?, headers: List<Pair<String, String>> = emptyList()) =
        Reply(code, "application/json", toJson(value).toByteArray(), headers)

    private fun html(code: Int, title: String, body: String, headers: List<Pair<String, String>> = emptyList()) = Reply(
        code, "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>".toByteArray(),
        headers,
    )

    private fun redirect(to: String, headers: List<Pair<String, String>> = emptyList()) =
        Reply(302, "text/html", ByteArray(0), headers + ("Location" to "$baseUrl$to"))

    private fun answer(exchange: HttpExchange) {
        log += "${exchange.requestMethod} ${exchange.requestURI}"
        val reply = try {
            synchronized(state) { route(Call(exchange)) }
        } catch (refused: Refusal) {
            json(refused.code, mapOf("status" to "error", "message" to refused.message),
                listOfNotNull(refused.retryAfter?.let { "Retry-After" to it.toString() }))
        } catch (e: Exception) {
            json(500, mapOf("status" to "error", "message" to e.toString()))
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val empty = reply.bytes.isEmpty() || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(reply.code, if (empty) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { if (!empty) it.write(reply.bytes) }
    }

    private fun route(c: Call): Reply {
        val p = c.path
        val get = c.method == "GET" || c.method == "HEAD"
        when (p.firstOrNull()) {
            null -> return redirect("/sign-in")
            "sign-in" -> return signIn(c)
            "sign-out" -> return signOut(c)
            "dashboard" -> return if (p.size == 1) redirect("/dashboard/pos") else dashboard(c)
            "posapk-production-version" -> return json(200, state.versionJson())
            "posapk" -> return if (p.joinToString("/") == state.apkPath()) {
                Reply(200, "application/vnd.android.package-archive", state.apk)
            } else json(404, mapOf("message" to "No such file."))
            "storage" -> return if (p.joinToString("/") in state.imagePaths()) Reply(200, "image/png", png(p.joinToString("/"))) else json(404, mapOf("message" to "No such file."))
            "api" -> Unit
            else -> return html(404, "Not found", "<h1>Not found</h1>")
        }
        val api = p.drop(1).joinToString("/")
        if (api == "auth/token-exchange" && c.method == "POST") return exchange(c)
        val auth = c.header("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return json(401, mapOf("message" to "Unauthenticated."))
        val user = state.users[auth.userId] ?: return json(401, mapOf("message" to "Unauthenticated."))
        val q = c.query
        return when {
            get && api == "pos/settings" -> json(200, state.settings(auth.storeId))
            get && api == "quick-product/form-data" -> json(200, state.quickProductForm())
            get && api == "sync/changes" -> json(200, state.changes(q["since"], q["after_id"].long() ?: 0L, q["max"].long()?.toInt(), baseUrl))
            get && api == "sync/orders" -> json(200, state.history(user, auth.storeId, q["since"], q["after_id"].long() ?: 0L,
                q["max"].long()?.toInt(), q["full_proofs"] == "1", q["view"]))
            get && api in listOf("customers", "providers", "users") ->
                json(200, state.people(if (api == "providers") "suppliers" else api, q["filter"], q["page"].long()?.toInt() ?: 1))
            c.method == "POST" && api == "orders" -> json(200, mapOf("status" to "success", "message" to "The order has been created.",
                "data" to mapOf("order" to state.createOrder(c.json(), auth.userId!!, auth.storeId))))
            c.method == "POST" && api == "quick-product" -> json(200, mapOf("status" to "success", "message" to "The product has been created.",
                "data" to mapOf("product" to state.productJson(state.createProduct(c.json()), baseUrl))))
            c.method == "PUT" && p.size == 3 && p[1] == "quick-product" -> {
                val id = p[2].toLongOrNull() ?: return json(404, mapOf("message" to "The product was not found."))
                json(200, mapOf("status" to "success", "message" to "The product has been updated.",
                    "data" to mapOf("product" to state.productJson(state.updateProduct(id, c.json()), baseUrl))))
            }
            get && p.size == 5 && api.startsWith("products/search/using-barcode/") -> json(200, state.byBarcode(p[4], baseUrl))
            else -> json(404, mapOf("message" to "The route ${c.method} /${p.joinToString("/")} could not be found."))
        }
    }

    // ---- Web session ---------------------------------------------------------------------------

    private fun newSession(): Pair<String, Session> {
        val id = token(20)
        val session = Session(Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes)))
        sessions[id] = session
        return id to session
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newToken(session: Session): String = "${tokens.size + 1}|${token(20)}".also { tokens[it] = session }

    private fun cookies(id: String, session: Session) = listOf(
        "Set-Cookie" to "$SESSION_COOKIE=$id; Path=/; HttpOnly; SameSite=Lax",
        "Set-Cookie" to "XSRF-TOKEN=${URLEncoder.encode(session.xsrf, "UTF-8")}; Path=/; SameSite=Lax",
    )

    private fun session(c: Call): Session? = c.cookies[SESSION_COOKIE]?.let { sessions[it] }

    private fun signIn(c: Call): Reply {
        val current = session(c)
        if (c.method != "POST") {
            if (current?.userId != null) return redirect("/dashboard/pos")
            val (id, session) = newSession()
            return html(200, "Sign in", signInForm(session, null), cookies(id, session))
        }
        val fields = form(c.body)
        if (current == null || fields["_token"] != current.xsrf) return html(419, "Page expired", "<h1>Page expired</h1><a href=\"/sign-in\">Sign in</a>")
        val user = state.users.values.firstOrNull { it["username"] == fields["username"] && it["password"] == fields["password"] }
            ?: return html(200, "Sign in", signInForm(current, "These credentials do not match our records."))
        c.cookies[SESSION_COOKIE]?.let(sessions::remove)
        val (id, session) = newSession()
        session.userId = user["id"].long(); session.storeId = user["store_id"].long()
        return redirect("/dashboard/pos", cookies(id, session))
    }

    private fun signInForm(session: Session, error: String?) = """<h1>Sign in</h1>${error?.let { "<p class=\"error\">$it</p>" } ?: ""}
        <form method="post" action="/sign-in"><input type="hidden" name="_token" value="${session.xsrf}">
        <input name="username" placeholder="Username"><input name="password" type="password" placeholder="Password">
        <button type="submit">Sign in</button></form>"""

    private fun dashboard(c: Call): Reply {
        val session = session(c)?.takeIf { it.userId != null } ?: return redirect("/sign-in")
        val user = state.users[session.userId]
        val store = state.stores[session.storeId]?.get("name") ?: "Store"
        return html(200, "POS - $store", "<h1>POS - $store</h1><p id=\"user\">Signed in as ${user?.get("username")}</p>" +
            "<div id=\"pos\">Point of sale</div><a href=\"/sign-out\">Sign out</a>")
    }

    private fun signOut(c: Call): Reply {
        c.cookies[SESSION_COOKIE]?.let(sessions::remove)
        return redirect("/sign-in", listOf(
            "Set-Cookie" to "$SESSION_COOKIE=; Path=/; Max-Age=0",
            "Set-Cookie" to "XSRF-TOKEN=; Path=/; Max-Age=0",
        ))
    }

    /** POST api/auth/token-exchange: the signed-in session cookie, its XSRF token and this server's own Origin. */
    private fun exchange(c: Call): Reply {
        val session = session(c)?.takeIf { it.userId != null } ?: return json(401, mapOf("message" to "Unauthenticated."))
        val origin = c.header("Origin")?.trimEnd('/')
        val port = server?.address?.port
        if (origin != "http://127.0.0.1:$port" && origin != "http://localhost:$port") return json(403, mapOf("message" to "Origin not allowed."))
        if (c.header("X-XSRF-TOKEN") != session.xsrf) return json(419, mapOf("message" to "CSRF token mismatch."))
        val device = c.json()["device_name"].str()?.takeIf { it.isNotBlank() }
            ?: return json(422, mapOf("message" to "The device name field is required."))
        val token = newToken(Session("", session.userId, session.storeId))
        return json(200, mapOf("status" to "success", "message" to "Signed in.", "data" to mapOf(
            "token" to mapOf("plainTextToken" to token, "accessToken" to mapOf("name" to device, "tokenable_id" to session.userId, "abilities" to listOf("*"))),
            "company_id" to state.companyId, "store_id" to session.storeId,
        )))
    }

    companion object {
        private const val SESSION_COOKIE = "betterpos_session"
        private val SIZE_FIELDS = setOf("sale_price", "quantity", "low_quantity", "mrp", "visible", "barcode_aliases", "is_manual_weight", "unit_id")

        fun defaultSeed(): String = StubBackend::class.java.getResourceAsStream("seed.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }

        private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (name, value) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

        /** A tiny PNG whose colour follows the path. */
        private fun png(path: String): ByteArray {
            val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
            // Every pixel gets the same colour, the low 24 bits of the path's hash, so each image
            // path the catalog names is answered with a generated 4x4 PNG rather than the uploaded
            // picture a real image store would return.
            for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, path.hashCode() and 0xFFFFFF)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** Starts it alone: `[port] [seed.json]` (port 8080 and the bundled seed by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val seed = args.getOrNull(1)?.let { File(it).readText() } ?: defaultSeed()
            val url = StubBackend(seed).start(args.getOrNull(0)?.toInt() ?: 8080)
            println("Stand-in backend at $url - sign in as admin / admin123 (see seed.json); Ctrl+C stops it")
            Thread.currentThread().join()
        }
    }
}
