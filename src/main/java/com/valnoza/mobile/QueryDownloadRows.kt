package com.valnoza.mobile

import android.content.Context

import kotlin.jvm.internal.Ref

/**
 * Any exception from the query becomes a failed Result instead of escaping to the caller. The ids
 * are read from the Ref at call time, so the latest list is used.
 */
internal fun queryDownloadRows(context: Context, activeIds: Ref.ObjectRef<List<Long>>): Result<List<DownloadRow>> = runCatching {
    queryDownloads(context, activeIds.element)
}
