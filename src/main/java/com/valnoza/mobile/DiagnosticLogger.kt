/*
 * Keeps a rolling, redacted diagnostic log in a "diagnostics" folder under the app's files
 * directory and packages it into zipped reports. record appends one timestamped line per event to
 * daily segment files named app-yyyyMMdd-NNN.log, then prunes old files. create and
 * createForParseFailures both first migrate a legacy app.log and prune. create takes the newest
 * few whole files, while createForParseFailures takes only the lines tagged with the given trace
 * ids. Both hand the chosen logs to createArchive, which writes a manifest with per-file hashes
 * and returns the zip as Base64. record, create and createForParseFailures are synchronized on the
 * object, so writes, pruning and reads do not interleave.
 */
package com.valnoza.mobile

import android.content.Context
import android.os.Build
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DiagnosticLogger {
    @Synchronized
    fun record(context: Context, event: String, detail: String = "", traceId: String? = null) {
        // Any I/O or formatting failure is swallowed here, so logging never throws into the
        // caller; the line is simply lost.
        runCatching {
            val directory = File(context.filesDir, "diagnostics")
            directory.mkdirs()
            migrateLegacyLog(directory)
            // Null or blank ids add no prefix; otherwise the exact "[trace_id=X] " tag is what
            // createForParseFailures later searches for.
            val trace = traceId?.takeIf { it.isNotBlank() }?.let { "[trace_id=$it] " }.orEmpty()
            // Redaction runs before truncation so it sees the whole text; the 16,000 cap counts
            // characters, so the UTF-8 line can be longer in bytes.
            val message = "$event${if (detail.isBlank()) "" else ": $detail"}"
                .sanitize()
                .take(MAX_LOG_LINE_CHARS)
            val bytes = "[${Instant.now()}] $trace$message\n".toByteArray(Charsets.UTF_8)
            val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
            // Segment numbers are zero-padded to three digits, so sorting by name puts the highest
            // segment last.
            val todayFiles = listLogFiles(directory).filter { it.name.startsWith("app-$today-") }.sortedBy { it.name }
            // Append to today's latest segment unless it would grow past the size limit.
            val destination = todayFiles.lastOrNull()
                ?.takeIf { it.length() + bytes.size <= MAX_LOG_FILE_BYTES }
                ?: File(
                    directory,
                    "app-$today-${nextSegment(todayFiles).toString().padStart(3, '0')}.log",
                )
            // Opened in append mode, so an existing segment keeps its earlier lines.
            FileOutputStream(destination, true).use { stream ->
                stream.write(bytes)
            }
            pruneLogs(directory)
        }
    }

    /**
     * Not synchronized itself; it relies on record's lock, and record sanitizes and caps the whole
     * detail again.
     */
    fun recordSubmittedInput(context: Context, input: String, batch: Boolean, count: Int) {
        val sanitizedInput = input.sanitizeSubmittedInput()
        record(
            context = context,
            event = "parse_submitted",
            detail = buildString {
                append("mode=")
                append(if (batch) "batch" else "single")
                append(", count=")
                append(count)
                append(", input=")
                append(sanitizedInput)
            },
        )
    }

    @Synchronized
    fun create(context: Context, description: String): DiagnosticReport {
        val reportId = newReportId()
        val directory = File(context.filesDir, "diagnostics")
        directory.mkdirs()
        migrateLegacyLog(directory)
        pruneLogs(directory)
        // Picks the three most recently modified files, using name as a tie-breaker, then reorders
        // them by name so the archive lists segments in date order. Each file is re-sanitized as
        // it is read.
        val logEntries = listLogFiles(directory)
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .take(MAX_UPLOAD_LOG_FILES)
            .sortedBy { it.name }
            .map { it.name to it.readText(Charsets.UTF_8).sanitize().toByteArray(Charsets.UTF_8) }
        return createArchive(
            context = context,
            reportId = reportId,
            description = description,
            logEntries = logEntries,
            traceIds = emptyList(),
            activePage = "android/profile/log-report",
        )
    }

    @Synchronized
    fun createForParseFailures(
        context: Context,
        traceIds: List<String>,
        description: String,
    ): DiagnosticReport {
        // Duplicates are dropped and at most 20 ids are kept, in the order first seen.
        val allowedTraceIds = traceIds
            .filter { it.matches(Regex("")) }
            .distinct()
            .take(20)
        // require throws IllegalArgumentException carrying this message when no id survives the
        // filter.
        require(allowedTraceIds.isNotEmpty()) {
            AppText.of("没有可上传的本次解析日志")
        }
        val reportId = newReportId()
        val directory = File(context.filesDir, "diagnostics")
        directory.mkdirs()
        migrateLegacyLog(directory)
        pruneLogs(directory)
        // Scans every retained file in name order and keeps only the newest ids × 300 matching
        // lines; with two ids, at most 600 lines survive.
        val relevantLines = listLogFiles(directory)
            .sortedBy { it.name }
            .flatMap { it.readLines(Charsets.UTF_8) }
            .filter { line -> allowedTraceIds.any { id -> line.contains("[trace_id=$id]") } }
            .takeLast(allowedTraceIds.size * MAX_FAILURE_TRACE_LINES)
        require(relevantLines.isNotEmpty()) {
            AppText.of("没有找到本次解析日志，请使用日志上报")
        }
        // Lines are joined without a trailing newline and sanitized once more before they are
        // zipped.
        val logBytes = relevantLines
            .joinToString("\n")
            .sanitize()
            .toByteArray(Charsets.UTF_8)
        return createArchive(
            context = context,
            reportId = reportId,
            description = description,
            logEntries = listOf("parse-failure.log" to logBytes),
            traceIds = allowedTraceIds,
            activePage = "android/parse/failure",
        )
    }

    private fun createArchive(
        context: Context,
        reportId: String,
        description: String,
        logEntries: List<Pair<String, ByteArray>>,
        traceIds: List<String>,
        activePage: String,
    ): DiagnosticReport {
        // installHash stores the sha256 helper's output for the install id rather than the id
        // itself, and the description is redacted and capped at 1000 characters.
        val manifest = JSONObject()
            .put("reportId", reportId)
            .put("appVersion", "1.3.0")
            .put("createdAt", Instant.now().toString())
            .put("platform", "android")
            .put("arch", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
            .put("osRelease", Build.VERSION.RELEASE.orEmpty())
            .put("locale", if (Locale.getDefault().language == "") "" else "")
            .put("installHash", sha256(getInstallId(context)))
            .put("activePage", activePage)
            .put("description", description.sanitize().take(1000))
            .put("traceIds", JSONArray(traceIds))
            .apply {
                put(
                    "files",
                    JSONArray().apply {
                        // Size and hash are taken from exactly the bytes zipped below, so the
                        // manifest matches the archive contents.
                        logEntries.forEach { (name, bytes) ->
                            put(
                                JSONObject()
                                    .put("type", "log")
                                    .put("name", name)
                                    .put("size", bytes.size)
                                    .put("sha256", sha256(bytes)),
                            )
                        }
                    },
                )
            }

        val raw = ByteArrayOutputStream()
        // use closes the stream, which writes the zip's central directory; the archive is only
        // complete after this block.
        ZipOutputStream(raw).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            logEntries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry("logs/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        val archive = raw.toByteArray()
        // The 8 MiB limit applies to the compressed zip before Base64 encoding, which enlarges it
        // by about a third.
        require(archive.size <= 8 * 1024 * 1024) {
            AppText.of("诊断报告过大，请稍后重试").toString()
        }
        // Positional arguments: id, Base64 archive, archive byte size and number of log entries.
        return DiagnosticReport(
            reportId,
            Base64.encodeToString(archive, Base64.NO_WRAP),
            archive.size,
            logEntries.size,
        )
    }

    private fun newReportId(): String {
        val timestamp = Regex("").replace(Instant.now().toString(), "").take(14)
        // The first six hex digits of a random UUID, upper-cased, make ids created in the same
        // moment distinct.
        val random = UUID.randomUUID().toString().replace("-", "").take(6).uppercase()
        return "ERR-$timestamp-$random"
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, and that case is treated as
     * empty. Only exact pattern matches count, so app.log is ignored.
     */
    private fun listLogFiles(directory: File): List<File> =
        directory.listFiles()
            ?.filter { it.isFile && logNamePattern.matches(it.name) }
            .orEmpty()

    /**
     * Returns the highest parsed segment plus one: files 000 and 002 give 3, and no files give -1
     * + 1 = 0.
     */
    private fun nextSegment(files: List<File>): Int =
        ((files.maxOfOrNull { logNamePattern.matchEntire(it.name)?.groupValues?.get(2)?.toIntOrNull() ?: -1 } ?: -1) + 1)
            .coerceAtLeast(0)

    // Moves an old single-file log into the dated segment naming scheme.
    private fun migrateLegacyLog(directory: File) {
        val legacy = File(directory, "app.log")
        // A missing or empty legacy file is left in place and nothing is renamed.
        if (!legacy.isFile || legacy.length() == 0L) return

        // The segment date comes from the file's last-modified time in the system zone, not from
        // the current day.
        val date = Instant.ofEpochMilli(legacy.lastModified())
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(DateTimeFormatter.BASIC_ISO_DATE)
        val sameDay = listLogFiles(directory).filter { it.name.startsWith("app-$date-") }
        val destination = File(
            directory,
            "app-$date-${nextSegment(sameDay).toString().padStart(3, '0')}.log",
        )
        legacy.renameTo(destination)
    }

    // Drops logs by age, then by file count, then oldest first until under the byte budget.
    private fun pruneLogs(directory: File) {
        // Comparing strings works because yyyyMMdd is fixed-width, so it sorts the same as dates;
        // files dated exactly on the cutoff day are kept.
        val cutoffDate = LocalDate.now()
            .minusDays(MAX_LOG_AGE_DAYS)
            .format(DateTimeFormatter.BASIC_ISO_DATE)
        listLogFiles(directory)
            .filter { file -> logNamePattern.matchEntire(file.name)?.groupValues?.get(1)?.let { it < cutoffDate } == true }
            .forEach { it.delete() }

        // Keeps the 30 newest files by name and deletes the rest.
        listLogFiles(directory)
            .sortedByDescending { it.name }
            .drop(MAX_RETAINED_LOG_FILES)
            .forEach { it.delete() }

        // Deletes files oldest-first only while the total exceeds 5 MiB. A failed delete does not
        // reduce the total, so the loop goes on to the next file.
        var totalBytes = listLogFiles(directory).sumOf { it.length() }
        listLogFiles(directory).sortedBy { it.name }.forEach { file ->
            val length = file.length()
            if (totalBytes > MAX_RETAINED_LOG_BYTES && file.delete()) {
                totalBytes -= length
            }
        }
    }

    /**
     * Rewrites credential-like key/value pairs with the key as written, so "Authorization: Bearer
     * abc" becomes "Authorization=[REDACTED]". It then replaces email matches and replaces each
     * http(s) URL with its summary.
     */
    private fun String.sanitize(): String =
        replace(Regex("""(?i)(authorization|cookie|password|token|secret|x-sec-token)\s*[:=]\s*(?:(?:bearer|basic|digest)\s+)?[^\s,;]+""")) {
            val key = it.groupValues[1]
            "$key=[REDACTED]"
        }
            .replace(
                Regex("", RegexOption.IGNORE_CASE),
                "[REDACTED_EMAIL]",
            )
            .replace(Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)) { match ->
                safeUrlSummary(match.value)
            }

    /**
     * Adds a second replacement, trimming and a 2000-character cap on top of the general
     * redaction.
     */
    private fun String.sanitizeSubmittedInput(): String =
        sanitize()
            .replace(Regex(""), " ")
            .trim()
            .take(2000)

    // Keeps scheme, host, path and query keys; values of sensitive-looking keys are redacted.
    private fun safeUrlSummary(value: String): String =
        runCatching {
            // Unparseable URLs, or URLs without a scheme or host, collapse to "[URL]".
            val uri = URI(value.trimEnd(*charArrayOf()))
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@runCatching "[URL]"
            val host = uri.host?.lowercase(Locale.ROOT) ?: return@runCatching "[URL]"
            // The path stays percent-encoded and is capped at 300 characters.
            val path = uri.rawPath.orEmpty().take(300)
            val query = uri.rawQuery?.split(*charArrayOf())
                ?.mapNotNull { rawEntry ->
                    val key = rawEntry.substringBefore('=').take(80)
                    if (key.isBlank()) return@mapNotNull null
                    // The decoded key is used only for the sensitivity check; the raw key is what
                    // gets written out, and it is also the fallback when decoding fails.
                    val decodedKey = runCatching {
                        URLDecoder.decode(key, Charsets.UTF_8.name())
                    }.getOrDefault(key)
                    val rawValue = rawEntry.substringAfter('=', "")
                    // This is a substring match, so "access_token" and "signature" are redacted,
                    // and so is "design", because it contains "sign".
                    val sensitive = Regex(
                        """token|sign|sig|auth|cookie|password|secret|credential|api[_-]?key""",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn(decodedKey)
                    val safeValue = if (sensitive) "[REDACTED]" else rawValue.take(300)
                    // A query entry without '=' is kept as the bare key.
                    if (rawEntry.contains('=')) "$key=$safeValue" else key
                }
                ?.distinct()
                ?.take(20)
                .orEmpty()
            buildString {
                append(scheme)
                append("://")
                append(host)
                append(path)
                if (query.isNotEmpty()) {
                    append('?')
                    append(query.joinToString("&"))
                }
            }
        }.getOrDefault("[URL]")

    private fun sha256(value: String): String = sha256(value.toByteArray(Charsets.UTF_8))

    private fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value)
            .joinToString("") { "".format(it) }

    /**
     * Group 1 is the eight-digit date and group 2 is the three-digit segment; pruning and segment
     * numbering read both groups.
     */
    private val logNamePattern = Regex("""app-(\d{8})-(\d{3})\.log""")
    private const val MAX_LOG_LINE_CHARS = 16_000
    /**
     * Segments roll over at 512 KiB, and the whole folder is trimmed to 5 MiB, 30 files and 14
     * days.
     */
    private const val MAX_LOG_FILE_BYTES = 512 * 1024
    private const val MAX_RETAINED_LOG_BYTES = 5 * 1024 * 1024
    private const val MAX_LOG_AGE_DAYS = 14L
    private const val MAX_RETAINED_LOG_FILES = 30
    private const val MAX_FAILURE_TRACE_LINES = 300
    private const val MAX_UPLOAD_LOG_FILES = 3
}
