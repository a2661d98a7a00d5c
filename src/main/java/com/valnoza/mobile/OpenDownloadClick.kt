/*
 * Wraps a download row as a no-argument callback that opens that row's download by its id.
 */
package com.valnoza.mobile

import android.content.Context

private class OpenDownloadClick(
    private val context: Context,
    private val row: DownloadRow,
) : () -> Unit {
    override fun invoke() {
        context.openDownload(row.downloadId)
    }
}
