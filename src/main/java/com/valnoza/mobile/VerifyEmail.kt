/*
 * Verifies the trimmed code, marks the local account active and verified, refreshes membership,
 * then reports; failures are reported as errors and busy is cleared afterward.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun verifyEmail(
    api: ApiClient,
    profileCode: MutableState<String>,
    account: MutableState<Account?>,
    membership: MutableState<Membership?>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    runCatching { api.verifyEmail(profileCode.value.trim()) }.onSuccess {
        profileCode.value = ""
        // The account is updated locally by copy and stays null if no account was loaded.
        account.value = account.value?.copy(status = "active", verified = true)
        // A failed membership fetch leaves null without failing the verification.
        membership.value = runCatching { api.membership() }.getOrNull()
        report(context, notice, error, AppText.of("邮箱验证完成"))
    }.onFailure {
        if (it is CancellationException) throw it
        report(context, notice, error, it.message ?: AppText.of("请求失败"), true)
    }
    busy.value = false
}
