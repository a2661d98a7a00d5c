/*
 * Requests a reset code for the trimmed email and reports the result. The success text reads the
 * same whether or not the address is registered. Failures show the exception message or a default,
 * and cancellation is rethrown.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sendResetCodeAndReport(
    api: ApiClient,
    context: Context,
    email: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
) {
    runCatching { api.sendResetCode(email.value.trim()) }
        .onSuccess { report(context, notice, error, AppText.of("如果邮箱已注册，验证码将发送至该邮箱")) }
        .onFailure { ex ->
            if (ex is CancellationException) throw ex
            report(context, notice, error, ex.message ?: AppText.of("验证码发送失败"), true)
        }
}
