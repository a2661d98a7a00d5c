/*
 * Wraps the service's JSON HTTP API for accounts, membership, feedback, diagnostics and release
 * checks. Each public suspend method builds a JSON body or a query path and hands it to the
 * private request method. That method runs on the IO dispatcher, attaches headers and the bearer
 * token from the token lambda, and unwraps the response's data object. A non-2xx status, a nonzero
 * code, an unparsable body or an IOException all surface as ApiFailure, so callers catch one type.
 * Login and register return the new token with the account but do not store it; later calls see it
 * only once the token lambda returns it.
 */
package com.valnoza.mobile

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compares the versions number by number, so "1.10" beats "1.9" because 10 > 9. Missing parts
 * count as 0, which makes "1.2" equal to "1.2.0". It returns the first nonzero comparison, or 0 if
 * there is none. A non-numeric part makes toInt throw NumberFormatException.
 */
fun compareDottedVersions(left: String, right: String): Int {
    val leftParts = left.split('.').map { it.toInt() }
    val rightParts = right.split('.').map { it.toInt() }
    val size = maxOf(leftParts.size, rightParts.size)
    for (index in 0 until size) {
        val result = (leftParts.getOrNull(index) ?: 0).compareTo(rightParts.getOrNull(index) ?: 0)
        if (result != 0) return result
    }
    return 0
}

internal fun isDottedVersion(value: String): Boolean {
    return Regex("").matches(value) &&
        value.split(*charArrayOf()).all { it.toIntOrNull() != null }
}

/**
 * True only for a parseable URI with an https scheme in any case, a non-blank host and no
 * user-info section. A parse exception yields false through runCatching, and a missing scheme
 * fails the equals check.
 */
internal fun isSafeHttpsUrl(value: String): Boolean {
    return runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo.isNullOrEmpty()
    }.getOrDefault(false)
}

/**
 * dailyRemaining is null when the server gives no figure, which is distinct from 0 remaining.
 */
data class Membership(
    val name: String,
    val expiresAt: String?,
    val dailyLimit: Int,
    val dailyUsed: Int,
    val dailyRemaining: Int?,
    val maxQuality: String,
    val batchEnabled: Boolean,
)

data class SoftwareRelease(
    val latestVersion: String,
    val minimumSupportedVersion: String,
    val upgradePolicy: String,
    val downloadUrl: String,
    val notes: String,
)

/**
 * token is invoked on every authenticated request, so a changed or cleared token takes effect on
 * the next call. installId is sent only in the login and register payload.
 */
class ApiClient(private val token: () -> String?, private val installId: String) {
    suspend fun login(email: String, password: String): Pair<String, Account> =
        accountRequest("auth/login", devicePayload(email, password))

    suspend fun register(email: String, password: String): Pair<String, Account> =
        accountRequest("auth/register", devicePayload(email, password))

    suspend fun sendResetCode(email: String) {
        request("auth/password/send-code", JSONObject().put("email", email), authenticated = false)
    }

    suspend fun sendActivationCode() {
        request("auth/email/send-code", JSONObject())
    }

    suspend fun verifyEmail(code: String) {
        request("auth/email/verify", JSONObject().put("code", code))
    }

    /**
     * verified is true only when email_verified_at is present and not JSON null, because isNull is
     * true both for a missing key and for null.
     */
    suspend fun updateProfile(nickname: String): Account {
        val data = request("user/profile", JSONObject().put("nickname", nickname), method = "PATCH")
        return Account(
            data.optString("email"),
            data.optString("nickname"),
            data.optString("status"),
            !data.isNull("email_verified_at")
        )
    }

    suspend fun changePassword(current: String, password: String) {
        request("auth/password/change", JSONObject().put("current_password", current).put("new_password", password).put("confirm_password", password))
    }

    suspend fun parseAccess(taskId: String, batch: Boolean) {
        request("user/parse-access", JSONObject().put("task_id", taskId).put("batch", batch))
    }

    suspend fun parseComplete(taskId: String, success: Boolean) {
        request("user/parse-complete", JSONObject().put("task_id", taskId).put("success", success))
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        request("auth/password/reset", JSONObject().put("email", email).put("code", code).put("password", password).put("confirm_password", password), authenticated = false)
    }

    /**
     * source_language follows the device locale: any Chinese locale sends zh-CN, and every other
     * language sends en-US. The result is the ticket number, or empty text if none is returned.
     */
    suspend fun submitFeedback(content: String): String {
        val data = request("user/feedback", JSONObject().put("content", content).put("source_language", if (Locale.getDefault().language == "zh") "zh-CN" else "en-US"))
        return data.optString("ticket_no")
    }

    /**
     * Fetches only the first page of up to 30 records. Non-object entries in items are skipped,
     * and each reply list keeps only non-blank content strings.
     */
    suspend fun feedbackHistory(): List<FeedbackRecord> {
        val data = request("user/feedback?page=1&page_size=30", method = "GET")
        val items = data.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val record = items.optJSONObject(index) ?: return@mapNotNull null
            val replies = record.optJSONArray("replies") ?: JSONArray()
            FeedbackRecord(
                record.optString("ticket_no"),
                record.optString("content"),
                record.optString("status"),
                record.optString("created_at"),
                (0 until replies.length()).mapNotNull { replies.optJSONObject(it)?.optString("content")?.takeIf(String::isNotBlank) }
            )
        }
    }

    internal suspend fun uploadDiagnostic(report: DiagnosticReport, description: String, activePage: String = "android/profile/log-report"): String {
        val data = request("diagnostics", JSONObject()
            .put("report_id", report.reportId)
            .put("archive_base64", report.archiveBase64)
            .put("archive_size", report.size)
            .put("files", report.files)
            .put("crashes", 0)
            .put("active_page", activePage)
            .put("description", description)
            .put("locale", if (Locale.getDefault().language == "zh") "zh-CN" else "en-US"))
        return data.optString("report_no")
    }

    /**
     * Makes two GET requests in sequence, and a failure in either one throws before a Membership
     * is built. The plan comes from the entitlement response, falling back to the capabilities
     * response. Limits come from a nested capabilities object if there is one, otherwise from the
     * capabilities response itself.
     */
    suspend fun membership(): Membership {
        val entitlement = request("user/entitlement", method = "GET")
        val capabilities = request("user/capabilities", method = "GET")
        val plan = entitlement.optJSONObject("plan") ?: capabilities.optJSONObject("plan")
        val rights = capabilities.optJSONObject("capabilities") ?: capabilities
        val plus = entitlement.optJSONObject("entitlement") ?: entitlement
        // A blank or absent plan name falls back to the free-plan label when the plan code is free
        // or the entitlement data is empty, and to the member label otherwise. expires_at is
        // dropped when it is blank or the literal text null, and maxQuality defaults to 720P.
        return Membership(
            name = (plan?.optString("name") ?: "").ifBlank { if (plan?.optString("code") == "free" || entitlement.length() == 0) AppText.of("免费版") else AppText.of("会员") },
            expiresAt = plus.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
            dailyLimit = rights.optInt("daily_parse_limit"),
            dailyUsed = rights.optInt("daily_parse_used"),
            dailyRemaining = if (rights.isNull("daily_parse_remaining")) null else rights.optInt("daily_parse_remaining"),
            maxQuality = rights.optString("max_quality").ifBlank { "720P" },
            batchEnabled = rights.optBoolean("batch_parse_enabled")
        )
    }

    suspend fun latestSoftwareRelease(): SoftwareRelease? {
        val data = request("software/latest?platform=android&channel=stable", method = "GET", authenticated = false)
        val latest = data.optString("version")
        val minimum = data.optString("minimum_supported_app")
        val url = data.optString("download_url")
        // Returns null instead of throwing when either version fails isDottedVersion or the
        // download URL fails isSafeHttpsUrl. Release notes are cut to 1,200 characters.
        if (!isDottedVersion(latest) || !isDottedVersion(minimum) || !isSafeHttpsUrl(url)) return null
        return SoftwareRelease(
            latestVersion = latest,
            minimumSupportedVersion = minimum,
            upgradePolicy = data.optString("upgrade_policy"),
            downloadUrl = url,
            notes = data.optString("release_notes").take(1_200)
        )
    }

    suspend fun profile(): Account {
        val data = request("user/profile", method = "GET")
        return Account(data.optString("email"), data.optString("nickname"), data.optString("status"), !data.isNull("email_verified_at"))
    }

    suspend fun logout() {
        request("auth/logout", JSONObject())
    }

    /**
     * Shared body for login and register; client_version repeats the 1.3.0 that request sends as
     * X-Client-Version.
     */
    private fun devicePayload(email: String, password: String) = JSONObject()
        .put("email", email)
        .put("password", password)
        .put("install_id", installId)
        .put("platform", "android")
        .put("device_name", "ValnoZa Android")
        .put("client_version", "1.3.0")

    /**
     * Posts without a token. A response that lacks a token throws ApiFailure asking the user to
     * verify their email first, even when the status is 2xx. Here verified comes from the status
     * being active, not from email_verified_at as it does in profile.
     */
    private suspend fun accountRequest(path: String, payload: JSONObject): Pair<String, Account> {
        val data = request(path, payload, authenticated = false)
        val user = data.optJSONObject("user") ?: JSONObject()
        val accessToken = data.optString("token")
        if (accessToken.isBlank()) {
            throw ApiFailure(AppText.of("账号已创建，请先完成邮箱验证后登录"))
        }
        val status = user.optString("status")
        return accessToken to Account(user.optString("email"), user.optString("nickname"), status, status == "active")
    }

    /**
     * Returns the response's data object, or an empty object when data is absent.
     */
    private suspend fun request(
        path: String,
        payload: JSONObject? = null,
        method: String = "POST",
        authenticated: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        // trimEnd drops trailing slashes from the base URL so that joining with / never doubles
        // the slash; path may carry its own query string.
        val connection = (URL("${BuildConfig.API_BASE_URL.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The call times out after 12 s connecting or 20 s waiting for data; a timeout is an
            // IOException and is reported below as a connection failure.
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Api-Version", "2")
            setRequestProperty("X-Client-Version", "1.3.0")
            setRequestProperty("X-Client-Platform", "android")
            setRequestProperty("Accept-Language", if (Locale.getDefault().language == "zh") "zh-CN" else "en-US")
            // Host override is only sent when configured
            BuildConfig.API_HOST_OVERRIDE.takeIf { it.isNotBlank() }?.let { setRequestProperty("Host", it) }
            // Authorization is left out when the call is unauthenticated or the token is null or
            // blank, so the server receives an anonymous request.
            if (authenticated) token()?.takeIf(String::isNotBlank)?.let { setRequestProperty("Authorization", "Bearer $it") }
            // doOutput and Content-Type are set only when there is a body; GET calls pass no
            // payload.
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (payload != null) connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Error statuses deliver their body on errorStream, which can be null; a null stream
            // gives empty text, and that fails JSON parsing below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // Any unparsable body, including an empty one, becomes a generic server-unavailable
            // ApiFailure with status 0, even when the HTTP status was an error.
            val decoded = try {
                JSONObject(text)
            } catch (_: Throwable) {
                throw ApiFailure(AppText.of("服务器暂时无法响应，请稍后重试"))
            }
            // A missing code reads as 0 and passes. For example, HTTP 404 with a blank message
            // throws ApiFailure with the formatted text containing 404 and status 404.
            if (status !in 200..299 || decoded.optInt("code") != 0) {
                throw ApiFailure(decoded.optString("message").ifBlank { String.format(AppText.of("请求失败 (%1${'$'}d)"), status) }, status)
            }
            decoded.optJSONObject("data") ?: JSONObject()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (error: IOException) {
            throw ApiFailure(AppText.of("无法连接 ValnoZa 服务，请检查网络后重试"))
        } finally {
            connection.disconnect()
        }
    }
}
