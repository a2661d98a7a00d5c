/*
 * Sends the auth form for the given mode and applies the outcome to Compose state. Verify and
 * reset give null, while register and login give a token and account pair. On a null result only
 * the screen mode changes. On a pair the token, account, nickname and membership are stored, and
 * pending accounts are sent an activation code.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitAuthForm(
  mode: String,
  api: ApiClient,
  email: MutableState<String>,
  password: MutableState<String>,
  verifyCode: MutableState<String>,
  tokens: SecureTokenStore,
  account: MutableState<Account?>,
  profileNickname: MutableState<String>,
  membership: MutableState<Membership?>,
  authMode: MutableState<String>,
  context: Context,
  notice: MutableState<String>,
  error: MutableState<Boolean>,
  confirmPassword: MutableState<String>,
  busy: MutableState<Boolean>
) {
  // runCatching also catches CancellationException, so both failure handlers rethrow it to keep
  // coroutine cancellation working.
  runCatching {
    when (mode) {
      "verify" -> {
        api.verifyEmail(verifyCode.value.trim())
        null
      }
      "reset" -> {
        api.resetPassword(email.value.trim(), verifyCode.value.trim(), password.value)
        null
      }
      "register" -> api.register(email.value.trim(), password.value)
      else -> api.login(email.value.trim(), password.value)
    }
  }.onSuccess { result ->
    if (result == null) {
      if (mode == "verify") {
        account.value = account.value?.copy(status = "active", verified = true)
        // A failed membership fetch becomes null instead of failing the form.
        membership.value = runCatching { api.membership() }.getOrNull()
        authMode.value = ""
        report(context, notice, error, AppText.of("邮箱验证完成"))
      } else {
        authMode.value = "login"
        report(context, notice, error, AppText.of("密码已重置，请登录"))
      }
    } else {
      tokens.write(result.first)
      account.value = result.second
      profileNickname.value = result.second.nickname
      membership.value = runCatching { api.membership() }.getOrNull()
      // A pending account switches to verify mode, and a failed code send is reported without
      // undoing the stored session.
      if (result.second.status == "pending") {
        authMode.value = "verify"
        runCatching { api.sendActivationCode() }.onSuccess {
          report(context, notice, error, AppText.of("验证码已发送到邮箱，请完成验证"))
        }.onFailure {
          if (it is CancellationException) throw it
          report(context, notice, error, it.message ?: AppText.of("验证码发送失败"), true)
        }
      } else {
        authMode.value = ""
        report(context, notice, error, AppText.of(if (result.second.status.isBlank()) "已登录" else "账号已登录"))
      }
    }
    // Passwords are cleared only on success, so a failed attempt keeps them for retry.
    password.value = ""
    confirmPassword.value = ""
  }.onFailure {
    if (it is CancellationException) throw it
    report(context, notice, error, it.message ?: AppText.of("请求失败"), true)
  }
  // A rethrown cancellation skips this reset.
  busy.value = false
}
