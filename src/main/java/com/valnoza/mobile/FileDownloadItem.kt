/*
 * Renders a finished download row as a DownloadTile with a fixed completed status, taking its open
 * action and attributes from the Android Context.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FileDownloadItem(
    private val items: List<Any?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row: DownloadRow = items[index] as DownloadRow
        // Because remember is keyed on context and row, the open callback is rebuilt only when one
        // of them changes.
        DownloadTile(title = row.title, detail = "", mark = null, status = AppText.of("已完成"), action = "打开", onAction = remember(context, row) { rowOpenAction(context, row) }, sourceUrl = row.sourceLabel(), attributes = row.attributes(context))
    }
}
