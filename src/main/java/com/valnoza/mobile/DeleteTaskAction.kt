/*
 * Builds a per-row callback that, when invoked, writes that row into the deleteTask state and
 * replaces any row it held; nothing is removed here.
 */
package com.valnoza.mobile

import androidx.compose.runtime.MutableState

private class DeleteTaskAction(
    private val row: DownloadRow,
    private val deleteTask: MutableState<DownloadRow?>,
) : () -> Unit {
    override fun invoke() {
        deleteTask.value = row
    }
}

internal fun rowDeleteAction(row: DownloadRow, deleteTask: MutableState<DownloadRow?>): () -> Unit =
    DeleteTaskAction(row, deleteTask)
