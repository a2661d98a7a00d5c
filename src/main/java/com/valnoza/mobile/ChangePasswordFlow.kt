/*
 * Submits a password change using the form's current and new values. On success it wipes the
 * stored tokens and all signed-in and form state, then switches the screen to login mode and posts
 * a notice. On failure it reports the exception's message, or a fallback text, as an error notice.
 * In both cases the busy flag is cleared last.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun changePasswordFlow(
    api: ApiClient,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    tokens: SecureTokenStore,
    account: MutableState<Account?>,
    membership: MutableState<Membership?>,
    confirmNewPassword: MutableState<String>,
    accountProfileOpen: MutableState<Boolean>,
    authMode: MutableState<String>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Any exception from changePassword but cancellation ends up as an error notice rather than
    // propagating to the caller.
    runCatching {
        val current = currentPassword.value
        val next = newPassword.value
        api.changePassword(current, next)
    }.onSuccess {
        // The session is invalidated after a password change, so force a fresh login.
        tokens.clear()
        // Clearing account and membership along with the tokens leaves no stale signed-in data
        // behind on the login screen.
        account.value = null
        membership.value = null
        currentPassword.value = ""
        newPassword.value = ""
        confirmNewPassword.value = ""
        accountProfileOpen.value = false
        authMode.value = "login"
        context.report(
            notice,
            error,
            AppText.of("\u5bc6\u7801\u5df2\u4fee\u6539\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"),
        )
    }.onFailure {
        // Cancellation is rethrown so that coroutine cancellation still propagates instead of
        // becoming an error notice.
        if (it is CancellationException) throw it
        context.report(
            notice,
            error,
            it.message ?: AppText.of("\u8bf7\u6c42\u5931\u8d25"),
            true,
        )
    }
    busy.value = false
}
