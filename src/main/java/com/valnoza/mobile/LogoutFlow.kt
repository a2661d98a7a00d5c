/*
 * Signs out by calling the server, then clears the stored tokens, account and membership whatever
 * the server call's outcome. It finishes by clearing busy and posting a notice.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun logoutFlow(
    api: ApiClient,
    tokens: SecureTokenStore,
    account: MutableState<Account?>,
    membership: MutableState<Membership?>,
    busy: MutableState<Boolean>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // Local sign-out proceeds even if the server call fails.
    runCatching { api.logout() }
    tokens.clear()
    account.value = null
    membership.value = null
    busy.value = false
    // No error flag is passed here, unlike the failure paths in the other flows.
    context.report(notice, error, AppText.of("\u5df2\u9000\u51fa\u767b\u5f55"))
}
