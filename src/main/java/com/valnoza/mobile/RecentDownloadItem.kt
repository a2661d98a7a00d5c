/*
 * Renders the download row at an index as a video DownloadTile that shows the row's own status and
 * progress.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RecentDownloadItem(
    private val items: List<Any?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row: DownloadRow = items[index] as DownloadRow
        // The open label appears only when row.complete is true, and the open callback is
        // remembered per context and row.
        DownloadTile(title = row.title, detail = "", mark = Mark.Video, status = row.status, progress = row.progress, action = if (row.complete) "打开" else null, onAction = remember(context, row) { rowOpenAction(context, row) }, sourceUrl = row.sourceLabel(), attributes = row.attributes(context))
    }
}
