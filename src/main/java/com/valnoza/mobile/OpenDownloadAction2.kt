/*
 * Holds a Context and a row, and when invoked calls openDownload with the row's downloadId.
 */
package com.valnoza.mobile

import android.content.Context

private class OpenDownloadAction2(
    private val context: Context,
    private val row: DownloadRow,
) : () -> Unit {
    override fun invoke() {
        openDownload(context, row.downloadId)
    }
}
