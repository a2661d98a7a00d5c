/*
 * Packages navigation as an (Int) -> Unit callback that holds a screen's Compose state holders.
 * Each call hands all of them, plus the target, to navigate, which can then read and change the
 * same state the screen observes.
 */
package com.valnoza.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NavigateAction(
    private val page: MutableIntState,
    private val taskPageSize: MutableIntState,
    private val authMode: MutableState<String>,
    private val feedbackOpen: MutableState<Boolean>,
    private val feedbackHistoryOpen: MutableState<Boolean>,
    private val logReportOpen: MutableState<Boolean>,
    private val accountProfileOpen: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val verifyCode: MutableState<String>,
    private val notice: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(target: Int) {
        // The argument order must match navigate's parameters exactly. Several neighbours share a
        // type, such as the String states or the Boolean flags, so a swap would still compile.
        navigate(
            page,
            taskPageSize,
            authMode,
            feedbackOpen,
            feedbackHistoryOpen,
            logReportOpen,
            accountProfileOpen,
            password,
            confirmPassword,
            verifyCode,
            notice,
            target,
        )
    }
}
