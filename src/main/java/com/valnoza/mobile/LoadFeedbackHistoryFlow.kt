/*
 * Fetches the feedback history. Only on success does it store the list and open the history view.
 * Any failure other than cancellation becomes an error notice, and busy is cleared afterward.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadFeedbackHistoryFlow(
    api: ApiClient,
    feedbackHistory: MutableState<List<FeedbackRecord>>,
    feedbackHistoryOpen: MutableState<Boolean>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    runCatching { api.feedbackHistory() }.onSuccess {
        feedbackHistory.value = it
        // The list is assigned before the view opens, so the view is shown with the newly loaded
        // records.
        feedbackHistoryOpen.value = true
    }.onFailure {
        if (it is CancellationException) throw it
        context.report(
            notice,
            error,
            it.message ?: AppText.of("\u53cd\u9988\u8bb0\u5f55\u52a0\u8f7d\u5931\u8d25"),
            true,
        )
    }
    busy.value = false
}
