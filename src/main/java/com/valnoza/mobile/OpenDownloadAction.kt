/*
 * Builds a per-row callback that, when invoked, passes the held Context and the row's downloadId
 * to openDownload.
 */
package com.valnoza.mobile

import android.content.Context

private class OpenDownloadAction(
    private val context: Context,
    private val row: DownloadRow,
) : () -> Unit {
    override fun invoke() {
        openDownload(context, row.downloadId)
    }
}

internal fun rowOpenAction(context: Context, row: DownloadRow): () -> Unit = OpenDownloadAction(context, row)
