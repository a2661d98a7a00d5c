// Stand-in for the ValnoZa HTTP API (every path ApiClient calls), for runs and tests on this
// machine: real accounts, tokens, 6-digit codes written to its own log, profiles, the free plan
// (daily parse limit counted by parse-access), feedback tickets, checked diagnostic uploads and
// the latest-release record. Billing is not part of it: an account's plan changes only when a
// test changes the data itself.
package com.valnoza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn private constructor(private val server: HttpServer) {
    data class Plan(val name: String, val code: String, val dailyLimit: Int?, val maxQuality: String, val batch: Boolean, val expiresAt: String?)

    class User(val email: String, var password: String) {
        var nickname = email.substringBefore('@')
        var verifiedAt: String? = null
        var plan = FREE
        var parseDay: LocalDate = LocalDate.now()
        var parsesToday = 0
    }

    class Ticket(val number: String, val email: String, val content: String, val createdAt: String) {
        var status = "pending"
        val replies = CopyOnWriteArrayList<String>()
    }

    val users = ConcurrentHashMap<String, User>()
    val tickets = CopyOnWriteArrayList<Ticket>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val log = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()
    var latestRelease: JSONObject = JSONObject().put("version", "1.3.0").put("minimum_supported_app", "1.0.0")
        .put("download_url", "https://downloads.example/valnoza.apk").put("upgrade_policy", "optional").put("release_notes", "")
    private val tokens = ConcurrentHashMap<String, String>()
    private val activationCodes = ConcurrentHashMap<String, String>()
    private val resetCodes = ConcurrentHashMap<String, String>()
    private val tasks = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v2"

    fun stop() = server.stop(0)

    /** The last code this stand-in wrote to its log for that email. */
    fun lastCode(email: String): String? =
        log.lastOrNull { it.contains(" $email: ") }?.substringAfterLast(": ")

    private class Failure(val status: Int, val zh: String, val en: String) : Exception(en)

    private class Call(val exchange: HttpExchange, val body: JSONObject) {
        val zh = exchange.requestHeaders.getFirst("Accept-Language").orEmpty().startsWith("zh")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun text(name: String) = body.optString(name).trim()
    }

    private fun handle(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val call = Call(exchange, if (raw.isBlank()) JSONObject() else JSONObject(raw))
        val path = exchange.requestURI.path.removePrefix("/api/v2/")
        requests += "${exchange.requestMethod} $path"
        val (status, reply) = try {
            200 to JSONObject().put("code", 0).put("message", "ok").put("data", route(exchange.requestMethod, path, call))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("code", failure.status).put("message", if (call.zh) failure.zh else failure.en)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, call: Call): JSONObject = when ("$method $path") {
        "POST auth/register" -> register(call)
        "POST auth/login" -> login(call)
        "POST auth/logout" -> JSONObject().also { call.token?.let(tokens::remove) }
        "POST auth/password/send-code" -> JSONObject().also {
            users[call.text("email").lowercase()]?.let { user -> resetCodes[user.email] = sendCode("reset", user.email) }
        }
        "POST auth/password/reset" -> resetPassword(call)
        "POST auth/email/send-code" -> JSONObject().also { user(call).let { activationCodes[it.email] = sendCode("activation", it.email) } }
        "POST auth/email/verify" -> verify(call)
        "GET user/profile" -> profile(user(call))
        "PATCH user/profile" -> user(call).let { user ->
            val nickname = call.text("nickname")
            if (nickname.isEmpty() || nickname.length > 32) throw Failure(400, "昵称需为 1-32 个字符", "The nickname must be 1-32 characters")
            user.nickname = nickname
            profile(user)
        }
        "POST auth/password/change" -> changePassword(call)
        "GET user/entitlement" -> user(call).plan.let { plan ->
            JSONObject().put("plan", JSONObject().put("name", plan.name).put("code", plan.code))
                .put("entitlement", JSONObject().put("expires_at", plan.expiresAt ?: JSONObject.NULL))
        }
        "GET user/capabilities" -> user(call).let { user ->
            rollDay(user)
            val limit = user.plan.dailyLimit
            JSONObject().put("capabilities", JSONObject().put("daily_parse_limit", limit ?: 0)
                .put("daily_parse_used", user.parsesToday)
                .put("daily_parse_remaining", limit?.let { maxOf(0, it - user.parsesToday) } ?: JSONObject.NULL)
                .put("max_quality", user.plan.maxQuality).put("batch_parse_enabled", user.plan.batch))
        }
        "POST user/parse-access" -> parseAccess(call)
        "POST user/parse-complete" -> JSONObject().also {
            val user = user(call)
            if (tasks.remove(call.text("task_id")) != user.email) throw Failure(404, "解析任务不存在", "Unknown parse task")
        }
        "POST user/feedback" -> feedback(call)
        "GET user/feedback" -> user(call).let { user ->
            JSONObject().put("items", JSONArray(tickets.filter { it.email == user.email }.reversed().take(30).map { ticket ->
                JSONObject().put("ticket_no", ticket.number).put("content", ticket.content).put("status", ticket.status)
                    .put("created_at", ticket.createdAt)
                    .put("replies", JSONArray(ticket.replies.map { JSONObject().put("content", it) }))
            }))
        }
        "POST diagnostics" -> diagnostics(call)
        "GET software/latest" -> latestRelease
        else -> throw Failure(404, "接口不存在", "Not found")
    }

    private fun sendCode(kind: String, email: String): String {
        val code = (random.nextInt(900_000) + 100_000).toString()
        val line = "${Instant.now()} $kind code for $email: $code"
        log += line
        println("[api stand-in] $line")
        return code
    }

    private fun checkPassword(password: String, confirm: String? = null) {
        if (!Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,16}$").matches(password)) {
            throw Failure(400, "密码需为 8-16 位，并同时包含字母和数字", "Passwords must be 8-16 characters and include letters and numbers")
        }
        if (confirm != null && confirm != password) throw Failure(400, "两次输入的密码不一致", "The passwords do not match")
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.email
        return JSONObject().put("token", token).put("user", JSONObject().put("email", user.email)
            .put("nickname", user.nickname).put("status", status(user)))
    }

    private fun status(user: User) = if (user.verifiedAt == null) "pending" else "active"

    private fun register(call: Call): JSONObject {
        val email = call.text("email").lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Failure(400, "请输入有效的邮箱地址", "Enter a valid email address")
        checkPassword(call.body.optString("password"))
        val user = User(email, call.body.optString("password"))
        if (users.putIfAbsent(email, user) != null) throw Failure(409, "该邮箱已注册", "This email is already registered")
        return session(user)
    }

    private fun login(call: Call): JSONObject {
        val user = users[call.text("email").lowercase()]
        if (user == null || user.password != call.body.optString("password")) throw Failure(401, "邮箱或密码错误", "Incorrect email or password")
        return session(user)
    }

    private fun user(call: Call): User =
        call.token?.let(tokens::get)?.let(users::get) ?: throw Failure(401, "请先登录", "Please sign in first")

    private fun profile(user: User) = JSONObject().put("email", user.email).put("nickname", user.nickname)
        .put("status", status(user)).put("email_verified_at", user.verifiedAt ?: JSONObject.NULL)

    private fun verify(call: Call): JSONObject {
        val user = user(call)
        if (activationCodes[user.email] == null || activationCodes[user.email] != call.body.optString("code")) {
            throw Failure(400, "验证码错误或已过期", "The code is wrong or has expired")
        }
        activationCodes.remove(user.email)
        user.verifiedAt = Instant.now().toString()
        return profile(user)
    }

    private fun resetPassword(call: Call): JSONObject {
        val email = call.text("email").lowercase()
        val user = users[email]
        if (user == null || resetCodes[email] == null || resetCodes[email] != call.text("code")) {
            throw Failure(400, "验证码错误或已过期", "The code is wrong or has expired")
        }
        checkPassword(call.body.optString("password"), call.body.optString("confirm_password"))
        resetCodes.remove(email)
        user.password = call.body.optString("password")
        tokens.values.removeIf { it == email }
        return JSONObject()
    }

    private fun changePassword(call: Call): JSONObject {
        val user = user(call)
        if (call.body.optString("current_password") != user.password) throw Failure(400, "当前密码错误", "The current password is wrong")
        checkPassword(call.body.optString("new_password"), call.body.optString("confirm_password"))
        user.password = call.body.optString("new_password")
        tokens.values.removeIf { it == user.email }
        return JSONObject()
    }

    private fun rollDay(user: User) {
        if (user.parseDay != LocalDate.now()) { user.parseDay = LocalDate.now(); user.parsesToday = 0 }
    }

    private fun parseAccess(call: Call): JSONObject {
        val user = call.token?.let(tokens::get)?.let(users::get)
            ?: throw Failure(401, "请先登录后使用视频解析", "Sign in to parse videos")
        if (user.verifiedAt == null) throw Failure(403, "请先完成邮箱验证", "Verify your email first")
        if (call.body.optBoolean("batch") && !user.plan.batch) {
            throw Failure(403, "当前套餐不支持批量解析，请购买套餐后使用", "Your plan does not include batch parsing. Purchase a plan to use it.")
        }
        rollDay(user)
        val limit = user.plan.dailyLimit
        if (limit != null && user.parsesToday >= limit) throw Failure(429, "今日解析次数已用完", "You have used all parses for today")
        user.parsesToday++
        tasks[call.text("task_id")] = user.email
        return JSONObject()
    }

    private fun feedback(call: Call): JSONObject {
        val user = call.token?.let(tokens::get)?.let(users::get) ?: throw Failure(401, "登录后提交反馈", "Sign in to submit feedback")
        val content = call.text("content")
        if (content.isEmpty() || content.length > 2000) throw Failure(400, "请描述遇到的问题", "Describe the problem")
        val ticket = Ticket("FB-%06d".format(tickets.size + 1), user.email, content, Instant.now().toString())
        tickets += ticket
        return JSONObject().put("ticket_no", ticket.number)
    }

    private fun diagnostics(call: Call): JSONObject {
        val user = call.token?.let(tokens::get)?.let(users::get) ?: throw Failure(401, "登录后上报日志", "Sign in to report logs")
        val archive = runCatching { Base64.getDecoder().decode(call.body.optString("archive_base64")) }.getOrNull()
            ?: throw Failure(400, "诊断报告格式无效", "The diagnostic report is malformed")
        if (archive.size != call.body.optInt("archive_size") || archive.size > 8 * 1024 * 1024) {
            throw Failure(400, "诊断报告大小不符", "The diagnostic report size does not match")
        }
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(archive)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val manifest = entries["manifest.json"]?.let { runCatching { JSONObject(it.toString(Charsets.UTF_8)) }.getOrNull() }
        val logs = entries.keys.filter { it.startsWith("logs/") }
        if (manifest == null || manifest.optString("reportId") != call.text("report_id") || logs.isEmpty() ||
            logs.size != call.body.optInt("files")
        ) {
            throw Failure(400, "诊断报告格式无效", "The diagnostic report is malformed")
        }
        val number = "DR-%06d".format(reports.size + 1)
        reports += JSONObject().put("report_no", number).put("email", user.email).put("manifest", manifest)
            .put("logs", JSONArray(logs)).put("active_page", call.text("active_page")).put("description", call.text("description"))
        return JSONObject().put("report_no", number)
    }

    companion object {
        val FREE = Plan("", "free", 10, "720P", false, null)

        fun start(port: Int = 0): ApiStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val standIn = ApiStandIn(server)
            server.createContext("/api/v2/") { exchange ->
                runCatching { standIn.handle(exchange) }.onFailure { exchange.sendResponseHeaders(500, -1); exchange.close() }
            }
            server.start()
            return standIn
        }
    }
}
