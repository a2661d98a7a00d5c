/*
 * Asks the API to send an activation code, reports success or the failure message as a notice,
 * then clears busy.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun sendActivationCode(
    api: ApiClient,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    runCatching { api.sendActivationCode() }
        .onSuccess { report(context, notice, error, AppText.of("验证码已发送到邮箱")) }
        .onFailure {
            // Cancellation is rethrown rather than shown as an error.
            if (it is CancellationException) throw it
            report(context, notice, error, it.message ?: AppText.of("验证码发送失败"), true)
        }
    busy.value = false
}
