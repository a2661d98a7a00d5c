/*
 * Saves the trimmed nickname through the API and keeps the returned account in state. It then
 * reports a notice or an error and clears busy.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun saveProfile(
    api: ApiClient,
    profileNickname: MutableState<String>,
    account: MutableState<Account?>,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    runCatching { api.updateProfile(profileNickname.value.trim()) }.onSuccess {
        account.value = it
        // Takes the server's nickname so the field shows the stored value.
        profileNickname.value = it.nickname
        report(context, notice, error, AppText.of("资料已保存"))
    }.onFailure {
        if (it is CancellationException) throw it
        report(context, notice, error, it.message ?: AppText.of("请求失败"), true)
    }
    busy.value = false
}
