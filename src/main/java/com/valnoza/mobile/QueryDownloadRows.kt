package com.valnoza.mobile

import android.content.Context

/**
 * Any exception from the query becomes a failed Result instead of escaping to the caller.
 */
internal fun queryDownloadRows(context: Context, activeIds: List<Long>): Result<List<DownloadRow>> = runCatching {
    queryDownloads(context, activeIds)
}
