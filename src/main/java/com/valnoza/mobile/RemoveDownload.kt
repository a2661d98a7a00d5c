/*
 * Deletes one download task from the system DownloadManager and from the app's stored download
 * IDs, reports the outcome, and then refreshes the queue and clears busy.
 */
package com.valnoza.mobile

import android.app.DownloadManager
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDownload(
    context: Context,
    row: DownloadRow,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    queueRefresh: MutableIntState,
    busy: MutableState<Boolean>
) {
    // Both removals run on the IO dispatcher inside runCatching, so an exception from either
    // becomes a failure report instead of propagating. If the DownloadManager call throws, the
    // stored ID is left in place.
    runCatching {
        withContext(Dispatchers.IO) {
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                .remove(row.downloadId)
            removeDownloadId(context, row.downloadId)
        }
    }.onSuccess {
        // The success message depends on row.complete, so completed rows get a message that also
        // mentions the video file.
        report(
            context,
            notice,
            error,
            AppText.of(
                if (row.complete) {
                    "已删除下载任务和视频文件"
                } else {
                    "已删除下载任务"
                }
            )
        )
    }.onFailure { failure ->
        report(
            context,
            notice,
            error,
            failure.message
                ?: AppText.of("删除下载任务失败"),
            true
        )
    }
    // This runs after either outcome, so the queue reloads and busy clears even when removal
    // failed.
    queueRefresh.intValue += 1
    busy.value = false
}
