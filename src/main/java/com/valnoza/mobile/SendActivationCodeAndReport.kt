/*
 * Asks the API to send an activation code and reports the outcome. A failure shows the exception's
 * message, or a default if it has none, while cancellation is rethrown rather than reported.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sendActivationCodeAndReport(
    api: ApiClient,
    context: Context,
    notice: MutableState<String>,
    error: MutableState<Boolean>,
) {
    runCatching { api.sendActivationCode() }
        .onSuccess { report(context, notice, error, AppText.of("验证码已发送到邮箱")) }
        .onFailure { ex ->
            if (ex is CancellationException) throw ex
            report(context, notice, error, ex.message ?: AppText.of("验证码发送失败"), true)
        }
}
