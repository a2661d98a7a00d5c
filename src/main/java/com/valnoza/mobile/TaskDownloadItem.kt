/*
 * Renders a download task row as a video DownloadTile with open and delete actions. Deleting hands
 * the row and the shared deleteTask state to rowDeleteAction.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TaskDownloadItem(
    private val items: List<Any?>,
    private val context: Context,
    private val deleteTask: MutableState<DownloadRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row: DownloadRow = items[index] as DownloadRow
        // The open label shows only for complete rows. The delete callback is remembered with row
        // as its only key, while the open callback is keyed on both context and row.
        DownloadTile(title = row.title, detail = "", mark = Mark.Video, status = row.status, progress = row.progress, action = if (row.complete) "打开" else null, onAction = remember(context, row) { rowOpenAction(context, row) }, sourceUrl = row.sourceLabel(), attributes = row.attributes(context), onDelete = remember(row) { rowDeleteAction(row, deleteTask) })
    }
}
