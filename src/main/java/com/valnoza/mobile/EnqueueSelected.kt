/*
 * Turns each parsed link that carries a download into one enqueue request, picking a variant per
 * download, and submits them all on the IO dispatcher while logging each outcome. Afterwards it
 * clears the parse result and quality selections, bumps the queue refresh counter, and clears
 * busy. Only when at least one enqueue succeeded does it call navigate and reset taskFilter. It
 * then reports how many items were added, skipped or failed.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enqueueSelected(
    result: List<ParsedLink>,
    selectedQualities: SnapshotStateMap<String, String>,
    context: Context,
    busy: MutableState<Boolean>,
    queueRefresh: MutableIntState,
    parsedLinks: MutableState<List<ParsedLink>?>,
    page: MutableIntState,
    taskPageSize: MutableIntState,
    authMode: MutableState<String>,
    feedbackOpen: MutableState<Boolean>,
    feedbackHistoryOpen: MutableState<Boolean>,
    logReportOpen: MutableState<Boolean>,
    accountProfileOpen: MutableState<Boolean>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    verifyCode: MutableState<String>,
    notice: MutableState<String>,
    taskFilter: MutableIntState,
    error: MutableState<Boolean>
) {
    val downloadable = result.mapNotNull { it.download }
    // Each download is traced back to its link by reference identity, so that link's source can
    // look up the chosen quality in selectedQualities; if no link is found, both the wanted
    // quality and the source stay null.
    val chosenDownloads = downloadable.map { download ->
        val link = result.firstOrNull { it.download === download }
        val wanted = link?.let { selectedQualities[it.source] }
        // Prefer the variant of the chosen quality, else the one matching the download URL.
        val variant = download.variants.firstOrNull { it.quality == wanted }
            ?: download.variants.firstOrNull { it.url == download.url }
        Triple(download, variant, link?.source)
    }
    // count tallies only the enqueues whose runCatching succeeded, so an exception for one
    // download is logged and left out of the total instead of stopping the rest of the batch.
    val added = withContext(Dispatchers.IO) {
        chosenDownloads.count { (download, variant, source) ->
            runCatching {
                // When no variant matched, the download's own URL and quality are used instead.
                enqueueDirectDownload(
                    context = context,
                    url = variant?.url ?: download.url,
                    title = download.title,
                    referer = download.referer,
                    quality = variant?.quality ?: download.quality,
                    source = source,
                    expectedDurationMs = download.expectedDurationMs
                )
            }.onSuccess { id ->
                DiagnosticLogger.record(context, "download_enqueue_confirmed", "download_id=$id quality=${variant?.quality ?: download.quality}, source=${source ?: download.referer.orEmpty()}")
            }.onFailure { failure ->
                DiagnosticLogger.record(context, "download_enqueue_failed", "error=${failure.javaClass.simpleName}: ${failure.message.orEmpty()}, source=${source ?: download.referer.orEmpty()}")
            }.isSuccess
        }
    }
    // These resets run however many enqueues succeeded, so the parsed list and selections are
    // cleared even when every enqueue failed.
    busy.value = false
    queueRefresh.intValue += 1
    parsedLinks.value = null
    selectedQualities.clear()
    if (added > 0) {
        navigate(
            page,
            taskPageSize,
            authMode,
            feedbackOpen,
            feedbackHistoryOpen,
            logReportOpen,
            accountProfileOpen,
            password,
            confirmPassword,
            verifyCode,
            notice,
            1
        )
        taskFilter.intValue = 0
    }
    // Example: 5 results, 4 with a download and 3 enqueued gives invalid 1 and failed 1, so the
    // message gets both suffixes and is reported as an error.
    val invalid = result.size - downloadable.size
    val failed = downloadable.size - added
    report(
        context,
        notice,
        error,
        String.format(AppText.of("已加入 %1\$d 项下载"), added) + (if (invalid > 0) String.format(AppText.of("，跳过 %1\$d 条无效链接"), invalid) else "") + (if (failed > 0) String.format(AppText.of("，%1\$d 项添加失败"), failed) else ""),
        failed > 0
    )
}
