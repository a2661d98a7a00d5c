/*
 * Resolves candidate links concurrently and writes the results into Compose state owned by the
 * caller. If any entry has a download, the whole list is published; otherwise failure trace ids
 * may be offered for upload and one failure message is reported. Cancellation propagates, other
 * exceptions are logged and reported, and busy is reset on every exit.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun batchParse(
    context: Context,
    candidates: List<String>,
    api: ApiClient,
    batchMode: Boolean,
    page: MutableIntState,
    notice: MutableState<String>,
    parsedLinks: MutableState<List<ParsedLink>?>,
    askToImproveParsing: MutableState<Boolean>,
    diagnosticUploadTraceIds: MutableState<List<String>?>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val semaphore = Semaphore(3)
        // coroutineScope waits for all work that resolveCandidates starts; a failure there cancels
        // the rest and is caught below.
        val parsed: List<ParsedLink> = coroutineScope {
            resolveCandidates(candidates, semaphore, context, api, batchMode)
        }
        // Results are only applied while the user is still on the first page
        if (page.intValue != 0) return

        // One ready entry is enough: a batch with two failures and one success is published in
        // full, failures included.
        if (parsed.any { it.download != null }) {
            notice.value = ""
            parsedLinks.value = parsed
            DiagnosticLogger.record(
                context,
                "batch_parse_completed",
                "total=${parsed.size}, ready=${parsed.count { it.download != null }}, failed=${parsed.count { it.download == null }}",
            )
        } else {
            DiagnosticLogger.record(context, "batch_parse_failed", "total=${parsed.size}")
            if (askToImproveParsing.value) {
                // Entries with the unsupported error are skipped, as are those without a taskId;
                // repeated ids are kept once.
                val traceIds: List<String> = parsed
                    .filter { it.download == null && it.error != AppText.of("暂不支持") }
                    .mapNotNull { it -> it.taskId }
                    .distinct()
                
                // An empty list is never stored, so null means there is nothing to upload.
                if (traceIds.isEmpty()) {
                    diagnosticUploadTraceIds.value = null
                } else {
                    diagnosticUploadTraceIds.value = traceIds
                }
            }
            // singleOrNull gives null for zero or several entries, so only a one-candidate batch
            // can show its own error.
            val singleLink = parsed.singleOrNull()
            val failureMessage = singleLink?.error
                ?.takeIf { it != AppText.of("暂不支持") }
                ?: AppText.of("请输入有效的视频页面或公开视频直链")
            report(context, notice, error, failureMessage, true)
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled parse is not reported as a failed request.
        throw e
    } catch (e: Exception) {
        DiagnosticLogger.record(
            context,
            "batch_parse_exception",
            "${e.javaClass.simpleName}: ${e.message.orEmpty()}",
        )
        report(context, notice, error, AppText.of("请求失败"), true)
    } finally {
        // Runs on every exit, including the early return when the page has changed.
        busy.value = false
    }
}

/**
 * One entry of a parse: its source and either a download or the error to show. taskId is the
 * parse's trace id in the diagnostic log.
 */
data class ParsedLink(
    val source: String,
    val download: DownloadSource? = null,
    val error: String? = null,
    val taskId: String? = null,
)
