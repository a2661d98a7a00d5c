/*
 * Reloads membership from the server into state and confirms it with a notice. A non-cancellation
 * failure keeps the previous membership and reports an error notice.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun refreshMembershipFlow(
    api: ApiClient,
    membership: MutableState<Membership?>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        membership.value = api.membership()
        context.report(notice, error, AppText.of("\u5957\u9910\u4fe1\u606f\u5df2\u5237\u65b0"))
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        context.report(
            notice,
            error,
            exception.message ?: AppText.of("\u4f1a\u5458\u4fe1\u606f\u52a0\u8f7d\u5931\u8d25"),
            true,
        )
    } finally {
        // Because this is in finally, busy is reset on success, on a reported failure, and when
        // cancellation is rethrown.
        busy.value = false
    }
}
