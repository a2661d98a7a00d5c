/*
 * Hosts the app's Compose UI from one AppState object that holds every screen and flow state.
 * ValnoZaApp loads profile, membership, the update check and download rows in effects, then a
 * when-chain inside one LazyColumn picks exactly one screen builder per composition. Overlay flags
 * (auth mode, account profile, feedback history, feedback, log report, download settings) take
 * precedence over the bottom-bar page index, so clearing them is what returns the user to a page.
 * Screen builders are LazyListScope extensions that read state and launch suspend flows on the
 * shared coroutine scope, usually setting busy first and handing it to the flow. Dialogs draws
 * delete, diagnostic-upload and update prompts whenever their state is non-null.
 */
package com.valnoza.mobile

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Alias for ComposableSingletonsMainActivity; its getters supply the fixed composable content
 * passed to items, text slots and buttons throughout this file.
 */
private val Singletons = ComposableSingletonsMainActivity
/**
 * The tasks page first shows this many rows; each load-more press adds the same amount again, and
 * navigation or a filter change sets it back to this value.
 */
private const val TASK_PAGE_SIZE = 20
/**
 * Must stay in step with the four predicates in tasksPage, since taskFilter indexes both lists by
 * the same position.
 */
private val TASK_FILTERS = listOf("全部", "正在下载", "已完成", "失败")
/**
 * The two lookaheads require at least one ASCII letter and one digit anywhere in the string, and
 * the anchored .{8,16} limits the whole string to 8 to 16 characters of any kind. Example:
 * abc12345 passes, abcdefgh fails for lack of a digit, a1 fails for length.
 */
private val PASSWORD_RULE = Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,16}$")

/** Shows a notice on the screen; errors also go to the diagnostic log. */
fun report(context: Context, notice: MutableState<String>, error: MutableState<Boolean>, message: String, isError: Boolean = false) {
    // Overwrites any earlier notice, so only the latest message is shown; the error flag picks the
    // notice colour in ValnoZaApp.
    notice.value = message
    error.value = isError
    // Logged under the fixed event name notice_error with the message text as given.
    if (isError) DiagnosticLogger.record(context, "notice_error", message)
}

/**
 * Without a distinct JVM name this extension would compile to the same static signature as the
 * top-level report above, taking a Context first, and the two would clash.
 */
@JvmName("reportOn")
fun Context.report(notice: MutableState<String>, error: MutableState<Boolean>, message: String, isError: Boolean = false) =
    report(this, notice, error, message, isError)

/** Moves to a bottom-bar page (0 Home, 1 Tasks, 2 Files, 3 Profile), closing every overlay. */
fun navigate(
    page: MutableIntState,
    taskPageSize: MutableIntState,
    authMode: MutableState<String>,
    feedbackOpen: MutableState<Boolean>,
    feedbackHistoryOpen: MutableState<Boolean>,
    logReportOpen: MutableState<Boolean>,
    accountProfileOpen: MutableState<Boolean>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    verifyCode: MutableState<String>,
    notice: MutableState<String>,
    target: Int,
) {
    // The page switch and the reset always happen together, so any page change also brings the
    // task list back to its first page of rows.
    page.intValue = target
    taskPageSize.intValue = TASK_PAGE_SIZE
    // An empty authMode is what removes the auth screen from the when-chain in ValnoZaApp.
    authMode.value = ""
    // downloadSettingsOpen is not among these states; the bottom bar clears it itself before
    // navigating.
    feedbackOpen.value = false
    feedbackHistoryOpen.value = false
    logReportOpen.value = false
    accountProfileOpen.value = false
    // Typed passwords and codes are wiped so they do not reappear when the auth screen opens
    // again; the email is left as typed.
    password.value = ""
    confirmPassword.value = ""
    verifyCode.value = ""
    // Clearing the notice drops any message left over from the previous screen.
    notice.value = ""
}

/** Every state the screens and flows share. */
private class AppState(sharedText: String) {
    /**
     * Bottom-bar index: 1 Tasks, 2 Files, 3 Profile, and any other value falls through to the home
     * page in the when-chain.
     */
    val page = mutableIntStateOf(0)
    val taskPageSize = mutableIntStateOf(TASK_PAGE_SIZE)
    /**
     * Index into both the tasksPage predicate list and TASK_FILTERS; a value outside 0..3 would
     * throw when tasksPage indexes the predicates.
     */
    val taskFilter = mutableIntStateOf(0)
    /**
     * Empty means no auth screen; register, reset and verify pick their own form in authScreen,
     * and login or any other non-empty value takes the login heading and button text.
     */
    val authMode = mutableStateOf("")
    val feedbackOpen = mutableStateOf(false)
    val feedbackHistoryOpen = mutableStateOf(false)
    val logReportOpen = mutableStateOf(false)
    val accountProfileOpen = mutableStateOf(false)
    val downloadSettingsOpen = mutableStateOf(false)
    val email = mutableStateOf("")
    val password = mutableStateOf("")
    val confirmPassword = mutableStateOf("")
    val verifyCode = mutableStateOf("")
    val profileNickname = mutableStateOf("")
    val profileCode = mutableStateOf("")
    val currentPassword = mutableStateOf("")
    val newPassword = mutableStateOf("")
    val confirmNewPassword = mutableStateOf("")
    /**
     * notice, error and busy are shared by every screen: one message line, its error colour flag,
     * and one busy flag that disables action buttons everywhere at once.
     */
    val notice = mutableStateOf("")
    val error = mutableStateOf(false)
    val busy = mutableStateOf(false)
    /**
     * null means signed out; feedback, feedback history, log report and account screens check it
     * before acting.
     */
    val account = mutableStateOf<Account?>(null)
    val membership = mutableStateOf<Membership?>(null)
    /**
     * null hides the parsed results section; startParse sets it to null before each parse, and
     * removing failed links sets it back to null when none succeeded.
     */
    val parsedLinks = mutableStateOf<List<ParsedLink>?>(null)
    /**
     * Quality the user picked, keyed by link source; a missing entry falls back to the download's
     * own quality. Cleared at each new parse.
     */
    val selectedQualities = mutableStateMapOf<String, String>()
    /**
     * Counter used only as an effect key: each increment reruns the LaunchedEffect that reloads
     * download rows, so its actual value carries no meaning.
     */
    val queueRefresh = mutableIntStateOf(0)
    /**
     * A non-null row opens the delete confirmation dialog for that row.
     */
    val deleteTask = mutableStateOf<DownloadRow?>(null)
    val feedbackHistory = mutableStateOf<List<FeedbackRecord>>(emptyList())
    val askToImproveParsing = mutableStateOf(true)
    /**
     * A non-null list opens the prompt asking whether to upload diagnostics for these trace ids.
     */
    val diagnosticUploadTraceIds = mutableStateOf<List<String>?>(null)
    /**
     * Seeded with the text handed to ValnoZaApp, so the home input opens prefilled.
     */
    val input = mutableStateOf(sharedText)
    val isBatch = mutableStateOf(false)
    val rows = mutableStateOf<List<DownloadRow>>(emptyList())
    /**
     * A non-null prompt shows the update dialog; a required one offers no way to dismiss it.
     */
    val updatePrompt = mutableStateOf<UpdatePrompt?>(null)
    val downloadState = mutableStateOf(DownloadState())
    val feedbackText = mutableStateOf("")
    val feedbackEmail = mutableStateOf("")
    val logDescription = mutableStateOf("")

    /**
     * Builds a NavigateAction over these states on every call and invokes it with the target;
     * downloadSettingsOpen, email and the other fields are not passed to it.
     */
    fun navigateTo(target: Int) = NavigateAction(
        page, taskPageSize, authMode, feedbackOpen, feedbackHistoryOpen, logReportOpen,
        accountProfileOpen, password, confirmPassword, verifyCode, notice,
    ).invoke(target)
}

@Composable
fun ValnoZaApp(activity: ComponentActivity, tokens: SecureTokenStore, sharedText: String) {
    val context: Context = activity
    // The token is given as a lambda that reads the store when invoked rather than as a value read
    // once here, and remember keeps one client for the whole composition.
    val api = remember { ApiClient({ tokens.read() }, getInstallId(context)) }
    val scope = rememberCoroutineScope()
    // Created once with no remember key, so sharedText seeds the input only on first composition
    // and a later different value is ignored.
    val state = remember { AppState(sharedText) }

    // Keyed on Unit, so it runs once when ValnoZaApp enters composition. The profile is fetched
    // only when a token is stored; a failed profile call leaves account null and skips membership
    // entirely.
    LaunchedEffect(Unit) {
        if (tokens.read() != null) {
            runCatching { api.profile() }.onSuccess {
                state.account.value = it
                state.profileNickname.value = it.nickname
                // A membership failure becomes null instead of aborting the profile load that
                // already succeeded.
                state.membership.value = runCatching { api.membership() }.getOrNull()
            }
        }
        // The update check runs whether or not the user is signed in, and any failure simply means
        // no prompt.
        runCatching { api.latestSoftwareRelease() }.getOrNull()?.let { release ->
            val current = BuildConfig.VERSION_NAME
            // A prompt is shown only when the latest version compares above the installed one. It
            // is required when the installed version compares below the minimum supported one or
            // the policy is force. Example: installed 1.2.0, latest 1.4.0, minimum 1.3.0 gives a
            // required prompt; with minimum 1.1.0 and no force policy it is optional.
            if (compareDottedVersions(release.latestVersion, current) > 0) {
                val required = compareDottedVersions(current, release.minimumSupportedVersion) < 0 ||
                    release.upgradePolicy == "force"
                state.updatePrompt.value = UpdatePrompt(release, required)
            }
        }
    }
    // Keyed on the refresh counter, so it runs on first composition and again after every
    // increment, such as the tasks refresh button or removeDownload.
    LaunchedEffect(state.queueRefresh.intValue) {
        // downloadIds is called before switching threads; only queryDownloadRows runs on the IO
        // dispatcher.
        val activeIds = downloadIds(context)
        // On a failed query the error is reported and the previous rows are returned and kept, so
        // a failed read never empties the list.
        state.rows.value = withContext(Dispatchers.IO) { queryDownloadRows(context, activeIds) }.getOrElse {
            report(context, state.notice, state.error, AppText.of("无法读取下载任务"), true)
            state.rows.value
        }
    }

    Column(Modifier.fillMaxSize().background(CanvasColor).statusBarsPadding()) {
        Header(state)
        // A blank notice takes no space at all in the column.
        if (state.notice.value.isNotBlank()) {
            Text(
                state.notice.value,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (state.error.value) Color(0xFFA43D3D) else Blue,
                fontSize = 13.sp,
            )
        }
        // weight(1f) gives the list whatever height remains between the header and the bottom bar.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first true branch wins, so an overlay flag hides the page even while page still
            // points elsewhere. Example: authMode set to login with accountProfileOpen also true
            // shows the auth screen; emptying authMode then reveals the account profile.
            when {
                state.authMode.value.isNotEmpty() -> authScreen(context, api, tokens, scope, state)
                state.accountProfileOpen.value -> accountProfileScreen(context, api, tokens, scope, state)
                state.feedbackHistoryOpen.value -> feedbackHistoryScreen(state)
                state.feedbackOpen.value -> feedbackScreen(context, api, scope, state)
                state.logReportOpen.value -> logReportScreen(context, api, scope, state)
                state.downloadSettingsOpen.value -> downloadSettingsScreen(context, api, tokens, scope, state)
                state.page.intValue == 1 -> tasksPage(context, state)
                state.page.intValue == 2 -> filesPage(context, state)
                state.page.intValue == 3 -> profilePage(context, api, tokens, scope, state)
                else -> homePage(context, api, scope, state)
            }
            // The trailing spacer is added after every screen, overlays included.
            item(content = Singletons.getBottomSpacerItem())
        }
        // Remembered with no key, so the same callback is reused; it closes download settings
        // first because navigateTo does not receive that flag, then moves to the target page.
        BottomTabBar(state.page.intValue, remember { { target: Int -> state.downloadSettingsOpen.value = false; state.navigateTo(target) } })
    }
    // Placed after the column so the dialogs compose on top of whichever screen is showing.
    Dialogs(context, api, scope, state)
}

@Composable
private fun Header(state: AppState) {
    // Menu visibility lives only in the header and is not part of AppState.
    var menuOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_valnoza_mark), null, Modifier.size(28.dp))
        Text(stringResource(R.string.app_name), Modifier.weight(1f).padding(start = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Box {
            IconButton(onClick = { menuOpen = true }, content = Singletons.getMoreActionsIcon())
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Goes to the home page first, then switches the input to batch mode; navigateTo
                // is not given isBatch.
                DropdownMenuItem(text = Singletons.getBatchDownloadText(), onClick = {
                    menuOpen = false; state.navigateTo(0); state.isBatch.value = true
                })
                // Staying on the current page, navigateTo runs before feedbackOpen is set, so
                // whatever it does to the overlay flags it receives, feedbackOpen ends up true.
                DropdownMenuItem(text = Singletons.getFeedbackText(), onClick = {
                    menuOpen = false; state.navigateTo(state.page.intValue); state.feedbackOpen.value = true
                })
                // Same order as the feedback entry: navigate first, then raise the log report
                // flag.
                DropdownMenuItem(text = Singletons.getLogReportText(), onClick = {
                    menuOpen = false; state.navigateTo(state.page.intValue); state.logReportOpen.value = true
                })
            }
        }
    }
}

/**
 * Batch mode splits on line breaks, trims, drops blanks and keeps the first of each duplicate in
 * order; single mode uses the whole trimmed input as one candidate. Example: batch input "
 * a\n\na\nb " gives [a, b]; single input of only spaces gives an empty list.
 */
private fun candidateLines(state: AppState): List<String> =
    if (state.isBatch.value) state.input.value.lines().map(String::trim).filter(String::isNotEmpty).distinct()
    else listOf(state.input.value.trim()).filter(String::isNotEmpty)

private fun startParse(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    val candidates = candidateLines(state)
    val batch = state.isBatch.value
    // Checks run in order: no candidates, then more than 20 in batch, then a membership that
    // explicitly disallows batch. A null membership passes the last check since only false is
    // rejected. Example: 25 lines with 5 duplicates leave 20 candidates and are allowed.
    when {
        candidates.isEmpty() -> report(context, state.notice, state.error, AppText.of("请输入有效的视频页面或公开视频直链"), true)
        batch && candidates.size > 20 -> report(context, state.notice, state.error, AppText.of("每批最多 20 条链接"), true)
        batch && state.membership.value?.batchEnabled == false ->
            report(context, state.notice, state.error, AppText.of("当前套餐不支持批量解析，请购买套餐后使用"), true)
        else -> {
            // Old results and quality picks are cleared before launching so they do not show while
            // the new parse runs.
            state.busy.value = true
            state.notice.value = ""
            state.parsedLinks.value = null
            state.selectedQualities.clear()
            // Logs the raw input text, not the cleaned candidates, together with the mode and
            // candidate count.
            DiagnosticLogger.recordSubmittedInput(context, state.input.value, batch, candidates.size)
            // batchParse is launched and not awaited; busy, page and parsedLinks are handed to it,
            // and this function does not reset busy itself.
            scope.launch {
                batchParse(
                    context, candidates, api, batch, state.page, state.notice, state.parsedLinks,
                    state.askToImproveParsing, state.diagnosticUploadTraceIds, state.error, state.busy,
                )
            }
        }
    }
}

private fun pasteClipboard(context: Context, state: AppState) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read; a missing clip or one with no items becomes an empty
    // string rather than null.
    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
    val links = MediaPageLink.extractUrls(text)
    if (links.isEmpty()) {
        report(context, state.notice, state.error, AppText.of("剪贴板没有链接"), true)
        return
    }
    // Replaces the input rather than appending: batch mode takes every found link one per line,
    // single mode only the first.
    state.input.value = if (state.isBatch.value) links.joinToString("\n") else links.first()
    report(context, state.notice, state.error, AppText.of("已粘贴剪贴板内容"))
}

private fun LazyListScope.homePage(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    item(content = Singletons.getCoverageBannerItem())
    item {
        SectionCard {
            // batchCount comes from candidateLines, the same rules startParse submits with, so the
            // shown count matches what a parse would send.
            linkEntryContent(
                isBatch = state.isBatch.value,
                busy = state.busy.value,
                onParse = { startParse(context, api, scope, state) },
                onTabChanged = { state.isBatch.value = it == 1 },
                input = state.input.value,
                onInputChange = { state.input.value = it },
                onPasteClipboard = { pasteClipboard(context, state) },
                batchCount = candidateLines(state).size,
            )
        }
    }
    // Read into a local so the null check and the call use the same list.
    val parsed = state.parsedLinks.value
    if (parsed != null) parsedResults(context, scope, state, parsed)
    val rows = state.rows.value
    item {
        SectionCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(AppText.of("下载概览"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // All three counts come from the same rows snapshot; a row that is neither
                    // complete nor failed counts as downloading. Example: one complete, one failed
                    // and one active row give 3, 1 and 1.
                    listOf(
                        "全部任务" to rows.size,
                        "正在下载" to rows.count { !it.complete && !it.failed },
                        "需处理" to rows.count { it.failed },
                    ).forEach { (label, count) ->
                        Column(Modifier.weight(1f)) {
                            Text("$count", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
                            Text(AppText.of(label), fontSize = 12.sp, color = Muted)
                        }
                    }
                }
            }
        }
    }
    // See-all moves to the tasks page through navigateTo, resetting the task page size.
    item { SectionHeading("最近任务", "查看全部") { state.navigateTo(1) } }
    if (rows.isEmpty()) {
        item(content = Singletons.getNoTasksItem())
    } else {
        // Only the first three rows are shown, in the order the rows query returned them.
        val recent = rows.take(3)
        // Content, key and content type all close over the same recent list, so one index means
        // the same row in each.
        val itemContent = RecentDownloadItem(recent, context)
        // Keys are download ids, which Compose requires to be unique within the list; the content
        // type is always null through RecentNoContentType.
        items(
            count = recent.size,
            key = RecentItemKey({ (it as DownloadRow).downloadId }, recent),
            contentType = RecentItemContentType(RecentNoContentType, recent),
        ) { index -> itemContent(this, index) }
    }
}

private fun LazyListScope.parsedResults(context: Context, scope: CoroutineScope, state: AppState, parsed: List<ParsedLink>) {
    // A link counts as ready when it produced a download; the rest show their error and cannot be
    // enqueued.
    val ready = parsed.count { it.download != null }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(AppText.of("确认下载"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Example: 5 parsed links with 3 downloads format as 3 ready and 2 needing attention.
            Text(String.format(AppText.of("可加入 %1\$d 项，%2\$d 条需要处理"), ready, parsed.size - ready), color = Muted, fontSize = 12.sp)
        }
    }
    // Keyed by link source, which Compose requires to be unique within the list.
    items(
        count = parsed.size,
        key = ParsedItemKey({ (it as ParsedLink).source }, parsed),
        contentType = ParsedItemContentType(ParsedNoContentType, parsed),
    ) { index ->
        val link = parsed[index]
        val download = link.download
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title falls back to the source when the download is missing or its title blank;
            // the detail shows the link error when present, otherwise a ready text.
            DownloadTile(
                title = download?.title?.takeIf { it.isNotBlank() } ?: link.source,
                detail = link.error ?: AppText.of("可下载"),
                mark = if (download == null) Mark.Error else Mark.Video,
                sourceUrl = link.source,
            )
            // Quality chips appear only when the download has two or more variants.
            if (download != null && download.variants.size > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    download.variants.forEach { variant ->
                        val chosen = state.selectedQualities[link.source] ?: download.quality
                        FilterChip(
                            selected = chosen == variant.quality,
                            onClick = { state.selectedQualities[link.source] = variant.quality },
                            label = { Text(QualityLabel(variant).toString()) },
                        )
                    }
                }
            }
        }
    }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only with at least one ready link and no work in progress; busy is set
            // before launching so the button disables at once.
            Button(
                onClick = {
                    state.busy.value = true
                    scope.launch {
                        // Receives the whole parsed list and the picks together with the
                        // navigation and refresh states it is handed.
                        enqueueSelected(
                            parsed, state.selectedQualities, context, state.busy, state.queueRefresh, state.parsedLinks,
                            state.page, state.taskPageSize, state.authMode, state.feedbackOpen, state.feedbackHistoryOpen,
                            state.logReportOpen, state.accountProfileOpen, state.password, state.confirmPassword,
                            state.verifyCode, state.notice, state.taskFilter, state.error,
                        )
                    }
                },
                enabled = ready > 0 && !state.busy.value,
                shape = ControlShape,
            ) { Text(String.format(AppText.of("加入成功项 (%1\$d)"), ready)) }
            // Remove-failed appears only when some links failed; it keeps the successes, and when
            // none succeeded the list collapses to null so the whole results section disappears.
            if (ready < parsed.size) {
                TextButton(
                    onClick = { state.parsedLinks.value = parsed.filter { it.download != null }.ifEmpty { null } },
                    content = Singletons.getRemoveFailedText(),
                )
            }
        }
    }
}

private fun LazyListScope.tasksPage(context: Context, state: AppState) {
    val rows = state.rows.value
    // Order must match TASK_FILTERS: all, downloading (neither complete nor failed), complete,
    // failed.
    val filters: List<(DownloadRow) -> Boolean> = listOf({ true }, { !it.complete && !it.failed }, { it.complete }, { it.failed })
    val shown = rows.filter(filters[state.taskFilter.intValue])
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { PageHeading("下载任务") }
            // Refresh only bumps the counter; the LaunchedEffect in ValnoZaApp does the actual
            // reload.
            TextButton(onClick = { state.queueRefresh.intValue += 1 }, content = Singletons.getRefreshText())
        }
    }
    item {
        // Chip counts are taken over all rows, one per predicate, not over the current page.
        TaskFilters(TASK_FILTERS, filters.map { filter -> rows.count(filter) }, state.taskFilter.intValue) {
            state.taskFilter.intValue = it
            // A filter change resets paging so the new filter starts from its first page of rows.
            state.taskPageSize.intValue = TASK_PAGE_SIZE
        }
    }
    // Returning here also skips the load-more button.
    if (shown.isEmpty()) {
        item(content = Singletons.getNoMatchingTasksItem())
        return
    }
    // Example: with 45 matching rows and page size 40 the list shows 40 and the button reads 40 /
    // 45; one more press raises the size to 60, shows all 45 and hides the button.
    val page = shown.take(state.taskPageSize.intValue)
    // deleteTask is the same state Dialogs watches, so a row's delete leads to the confirmation
    // dialog.
    val itemContent = TaskDownloadItem(page, context, state.deleteTask)
    items(
        count = page.size,
        key = TaskItemKey({ (it as DownloadRow).downloadId }, page),
        contentType = TaskItemContentType(TaskNoContentType, page),
    ) { index -> itemContent(this, index) }
    if (shown.size > page.size) {
        item {
            TextButton(onClick = { state.taskPageSize.intValue += TASK_PAGE_SIZE }, modifier = Modifier.fillMaxWidth()) {
                Text(String.format(AppText.of("加载更多任务 (%1\$d / %2\$d)"), page.size, shown.size))
            }
        }
    }
}

private fun openSaveLocation(context: Context, state: AppState) {
    runCatching {
        // If no app handles the system downloads view, the start failure is caught by runCatching
        // and reported.
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { report(context, state.notice, state.error, AppText.of("暂时无法打开保存位置"), true) }
}

private fun LazyListScope.filesPage(context: Context, state: AppState) {
    // Only complete rows are listed, kept in row order.
    val done = state.rows.value.filter { it.complete }
    item(content = Singletons.getFilesHeadingItem())
    item {
        // Tapping the save-location card opens the system downloads view.
        SectionCard(Modifier.clickable { openSaveLocation(context, state) }, Singletons.getFilesSaveLocationRow())
    }
    if (done.isEmpty()) {
        item(content = Singletons.getNoFilesItem())
        return
    }
    // Content, key and content type share the done list, so indexes line up across all three.
    val itemContent = FileDownloadItem(done, context)
    items(
        count = done.size,
        key = FileItemKey({ (it as DownloadRow).downloadId }, done),
        contentType = FileItemContentType(NoContentType, done),
    ) { index -> itemContent(this, index) }
}

private fun openPlanCentre(context: Context, state: AppState) {
    // Built from the API base URL: everything before the first /api/ plus /plans. Example: a base
    // of X/api/v1 gives X/plans; a base with no /api/ keeps the whole string.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.API_BASE_URL.substringBefore("/api/") + "/plans"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Checks for a handler first instead of catching a failed start.
    if (intent.resolveActivity(context.packageManager) == null) {
        report(context, state.notice, state.error, AppText.of("无法打开套餐中心"), true)
    } else {
        context.startActivity(intent)
    }
}

private fun LazyListScope.profilePage(context: Context, api: ApiClient, tokens: SecureTokenStore, scope: CoroutineScope, state: AppState) {
    item(content = Singletons.getProfileHeadingItem())
    item {
        // The account action opens login when signed out and the account profile otherwise;
        // refresh and logout set the shared busy flag before launching their flows.
        MembershipCard(
            account = state.account.value,
            membership = state.membership.value,
            busy = state.busy.value,
            onRefresh = {
                state.busy.value = true
                scope.launch { refreshMembershipFlow(api, state.membership, context, state.notice, state.error, state.busy) }
            },
            onAccountAction = {
                val account = state.account.value
                if (account == null) state.authMode.value = "login" else state.accountProfileOpen.value = true
            },
            onPurchase = { openPlanCentre(context, state) },
            onLogout = {
                state.busy.value = true
                scope.launch { logoutFlow(api, tokens, state.account, state.membership, state.busy, context, state.notice, state.error) }
            },
        )
    }
    item(content = Singletons.getAccountSectionItem())
    item {
        // Same signed-out or signed-in split as the card's account action.
        SectionCard(Modifier.clickable {
            if (state.account.value == null) state.authMode.value = "login" else state.accountProfileOpen.value = true
        }, Singletons.getAccountSecurityRow())
    }
    item(content = Singletons.getDownloadSettingsSectionItem())
    // Opens the download settings overlay without touching other state; its back button or the
    // bottom bar closes it.
    item { SectionCard(Modifier.clickable { state.downloadSettingsOpen.value = true }, Singletons.getSaveLocationRow()) }
    item(content = Singletons.getAppSectionItem())
    item {
        SectionCard {
            Column {
                // navigateTo(3) keeps the profile page underneath, and feedbackOpen is set after
                // it so the navigation call cannot undo it.
                ProfileRow(Singletons.getFeedbackRow()) {
                    state.navigateTo(3); state.feedbackOpen.value = true
                }
                // openFeedbackHistory checks sign-in itself before loading anything.
                ProfileRow(Singletons.getFeedbackHistoryRow()) { openFeedbackHistory(context, api, scope, state) }
                ProfileRow(Singletons.getLogReportRow()) {
                    state.navigateTo(3); state.logReportOpen.value = true
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(AppText.of("帮助改进解析体验"))
                        Text(AppText.of("解析未成功时询问是否提交本次问题"), color = Muted, fontSize = 12.sp)
                    }
                    // Held only in AppState, so it starts on whenever AppState is created;
                    // batchParse receives it with each parse.
                    Switch(checked = state.askToImproveParsing.value, onCheckedChange = { state.askToImproveParsing.value = it })
                }
            }
        }
    }
}

@Composable
private fun ProfileRow(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

private fun openFeedbackHistory(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    // Signed-out users get an error and no request is made.
    if (state.account.value == null) {
        report(context, state.notice, state.error, AppText.of("请先登录后查看反馈历史"), true)
        return
    }
    state.busy.value = true
    scope.launch {
        // The feedback form flag is cleared when the coroutine starts; feedbackHistoryOpen, handed
        // to the flow, ranks above feedbackOpen in the screen chain anyway.
        state.feedbackOpen.value = false
        loadFeedbackHistoryFlow(api, state.feedbackHistory, state.feedbackHistoryOpen, context, state.notice, state.error, state.busy)
    }
}

private fun LazyListScope.downloadSettingsScreen(context: Context, api: ApiClient, tokens: SecureTokenStore, scope: CoroutineScope, state: AppState) {
    // Back only clears this flag; the page underneath stays whatever it was.
    item { TextButton(onClick = { state.downloadSettingsOpen.value = false }, content = Singletons.getBackToProfileText()) }
    item { PageHeading("下载设置") }
    item {
        // onLogin clears the settings flag so that leaving auth returns to the page rather than to
        // settings; quality changes replace DownloadState with a copy so Compose sees a new value.
        DownloadScreen(
            state = state.downloadState.value,
            account = state.account.value,
            membership = state.membership.value,
            busy = state.busy.value,
            onLogin = { state.downloadSettingsOpen.value = false; state.authMode.value = "login" },
            onLogout = {
                state.busy.value = true
                scope.launch { logoutFlow(api, tokens, state.account, state.membership, state.busy, context, state.notice, state.error) }
            },
            onRefreshMembership = {
                state.busy.value = true
                scope.launch { refreshMembershipFlow(api, state.membership, context, state.notice, state.error, state.busy) }
            },
            onRenew = { openPlanCentre(context, state) },
            onQualityChange = { state.downloadState.value = state.downloadState.value.copy(selectedHeight = it) },
        )
    }
}

@Composable
private fun Field(
    value: MutableState<String>,
    label: @Composable () -> Unit,
    secret: Boolean = false,
    enabled: Boolean = true,
    minLines: Int = 1,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // The caller's state is written on every keystroke and the field keeps no copy; singleLine
    // follows minLines, so any minLines above 1 makes it multi-line.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        enabled = enabled,
        singleLine = minLines == 1,
        minLines = minLines,
        supportingText = supportingText,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/** The password rules the texts state: 8–16 characters with letters and digits, typed twice alike. */
private fun passwordProblem(password: String, confirm: String): String? = when {
    // The rule is checked before the match, so a short password reports the length problem even
    // when the two entries differ.
    !PASSWORD_RULE.matches(password) -> AppText.of("密码需为 8-16 位，并同时包含字母和数字")
    password != confirm -> AppText.of("两次输入的密码不一致")
    else -> null
}

private fun LazyListScope.authScreen(context: Context, api: ApiClient, tokens: SecureTokenStore, scope: CoroutineScope, state: AppState) {
    // Read once per build; every lambda below captures this value rather than the live state.
    val mode = state.authMode.value
    item {
        PageHeading(
            when (mode) {
                "register" -> "创建账号"
                "reset" -> "重置密码"
                "verify" -> "验证邮箱"
                else -> "登录 ValnoZa"
            }
        )
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Fields by mode: login shows email and password; register adds confirm; reset shows
            // email, code, password and confirm; verify shows only the code.
            if (mode != "verify") Field(state.email, Singletons.getEmailLabel())
            if (mode == "verify" || mode == "reset") Field(state.verifyCode, Singletons.getVerifyCodeLabel())
            if (mode != "verify") {
                Field(
                    state.password,
                    if (mode == "reset") Singletons.getResetPasswordLabel() else Singletons.getPasswordLabel(),
                    secret = true,
                    supportingText = if (mode == "login") null else Singletons.getPasswordRuleText(),
                )
            }
            if (mode == "register" || mode == "reset") {
                Field(state.confirmPassword, Singletons.getConfirmPasswordLabel(), secret = true)
            }
            // Password rules are checked only for register and reset; login and verify go straight
            // to submitAuthForm, which gets mode, the form states and busy.
            Button(
                onClick = {
                    val problem = if (mode == "register" || mode == "reset") passwordProblem(state.password.value, state.confirmPassword.value) else null
                    if (problem != null) {
                        report(context, state.notice, state.error, problem, true)
                        return@Button
                    }
                    state.busy.value = true
                    scope.launch {
                        submitAuthForm(
                            mode, api, state.email, state.password, state.verifyCode, tokens, state.account, state.profileNickname,
                            state.membership, state.authMode, context, state.notice, state.error, state.confirmPassword, state.busy,
                        )
                    }
                },
                enabled = !state.busy.value,
                modifier = Modifier.fillMaxWidth(),
                shape = ControlShape,
            ) {
                Text(
                    AppText.of(
                        when (mode) {
                            "register" -> "注册"
                            "reset" -> "重置密码"
                            "verify" -> "确认验证"
                            else -> "登录"
                        }
                    )
                )
            }
            // An empty mode is grouped with login here; any mode not listed gets just a
            // back-to-login link.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                when (mode) {
                    "login", "" -> {
                        TextButton(onClick = { state.authMode.value = "register" }, content = Singletons.getRegisterText())
                        TextButton(onClick = { state.authMode.value = "reset" }, content = Singletons.getForgotPasswordText())
                    }
                    "verify" -> TextButton(
                        onClick = { scope.launch { sendActivationCodeAndReport(api, context, state.notice, state.error) } },
                        content = Singletons.getResendCodeText(),
                    )
                    "reset" -> {
                        TextButton(
                            onClick = { scope.launch { sendResetCodeAndReport(api, context, state.email, state.notice, state.error) } },
                            content = Singletons.getSendResetCodeText(),
                        )
                        TextButton(onClick = { state.authMode.value = "login" }, content = Singletons.getBackToLoginText())
                    }
                    else -> TextButton(onClick = { state.authMode.value = "login" }, content = Singletons.getBackToLoginText())
                }
            }
        }
    }
}

private fun LazyListScope.accountProfileScreen(context: Context, api: ApiClient, tokens: SecureTokenStore, scope: CoroutineScope, state: AppState) {
    // Signed out, no items are added, so only the bottom spacer shows while the overlay flag stays
    // set.
    val account = state.account.value ?: return
    // Back goes through navigateTo(3), which receives accountProfileOpen, rather than clearing the
    // flag directly.
    item { TextButton(onClick = { state.navigateTo(3) }, content = Singletons.getBackToProfileText()) }
    item { PageHeading("账号与安全") }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows account.email in a disabled field; the remembered state is rebuilt only when
            // the email changes.
            Field(remember(account.email) { mutableStateOf(account.email) }, Singletons.getProfileEmailLabel(), enabled = false)
            // profileNickname is seeded from the profile loaded at startup and edited in place.
            Field(state.profileNickname, Singletons.getNicknameLabel())
            Button(onClick = {
                state.busy.value = true
                scope.launch { saveProfile(api, state.profileNickname, state.account, context, state.notice, state.error, state.busy) }
            }, enabled = !state.busy.value, shape = ControlShape, content = Singletons.getSaveProfileText())
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(AppText.of("邮箱验证"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Verified accounts see only a status line; the code field and both buttons appear
            // only while unverified.
            if (account.verified) {
                Text(AppText.of("邮箱已验证"), color = Muted)
            } else {
                Text(AppText.of("验证邮箱后可使用视频解析"), color = Muted, fontSize = 12.sp)
                // profileCode is separate from the verifyCode used by the auth screen.
                Field(state.profileCode, Singletons.getProfileCodeLabel())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        state.busy.value = true
                        scope.launch { sendActivationCode(api, context, state.notice, state.error, state.busy) }
                    }, enabled = !state.busy.value, content = Singletons.getSendCodeText())
                    Button(onClick = {
                        state.busy.value = true
                        scope.launch {
                            verifyEmail(api, state.profileCode, state.account, state.membership, context, state.notice, state.error, state.busy)
                        }
                    }, enabled = !state.busy.value, shape = ControlShape, content = Singletons.getConfirmVerifyText())
                }
            }
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(AppText.of("修改密码"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Field(state.currentPassword, Singletons.getCurrentPasswordLabel(), secret = true)
            Field(state.newPassword, Singletons.getNewPasswordLabel(), secret = true)
            Field(state.confirmNewPassword, Singletons.getConfirmNewPasswordLabel(), secret = true)
            // The new password must pass the same rules as registration before any request; the
            // current password is not checked locally.
            Button(onClick = {
                val problem = passwordProblem(state.newPassword.value, state.confirmNewPassword.value)
                if (problem != null) {
                    report(context, state.notice, state.error, problem, true)
                    return@Button
                }
                state.busy.value = true
                scope.launch {
                    // changePasswordFlow is handed accountProfileOpen and authMode along with
                    // tokens, account and membership.
                    changePasswordFlow(
                        api, state.currentPassword, state.newPassword, tokens, state.account, state.membership,
                        state.confirmNewPassword, state.accountProfileOpen, state.authMode, context, state.notice, state.error, state.busy,
                    )
                }
            }, enabled = !state.busy.value, shape = ControlShape, content = Singletons.getChangePasswordText())
        }
    }
}

private fun LazyListScope.feedbackScreen(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    item { PageHeading("意见反馈") }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(state.feedbackText, Singletons.getFeedbackContentLabel(), minLines = 4)
            Field(state.feedbackEmail, Singletons.getFeedbackEmailLabel())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Checks in order: signed in, non-blank text, then contact format only when a
                // contact was typed; an empty contact is accepted.
                Button(onClick = {
                    val contact = state.feedbackEmail.value.trim()
                    when {
                        state.account.value == null -> report(context, state.notice, state.error, AppText.of("登录后提交反馈"), true)
                        state.feedbackText.value.isBlank() -> report(context, state.notice, state.error, AppText.of("请描述遇到的问题"), true)
                        contact.isNotEmpty() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(contact) ->
                            report(context, state.notice, state.error, AppText.of("请输入有效的邮箱地址"), true)
                        else -> {
                            state.busy.value = true
                            scope.launch {
                                // Sends the trimmed text; on success both fields are cleared and
                                // the returned value is placed in the notice.
                                runCatching { api.submitFeedback(state.feedbackText.value.trim()) }.onSuccess {
                                    state.feedbackText.value = ""
                                    state.feedbackEmail.value = ""
                                    report(context, state.notice, state.error, String.format(AppText.of("反馈已提交 %1\$s"), it))
                                }.onFailure {
                                    // runCatching also catches coroutine cancellation; rethrowing
                                    // it lets cancellation propagate instead of showing up as an
                                    // error notice.
                                    if (it is CancellationException) throw it
                                    report(context, state.notice, state.error, it.message ?: AppText.of("请求失败"), true)
                                }
                                // Reached on success and on ordinary failure alike.
                                state.busy.value = false
                            }
                        }
                    }
                }, enabled = !state.busy.value, shape = ControlShape) { Text(AppText.of("提交反馈")) }
                TextButton(onClick = { openFeedbackHistory(context, api, scope, state) }, content = Singletons.getFeedbackHistoryText())
            }
        }
    }
}

private fun LazyListScope.feedbackHistoryScreen(state: AppState) {
    val records = state.feedbackHistory.value
    item { PageHeading("反馈历史") }
    // The placeholder shows when the history is empty, which is also its state before any load.
    if (records.isEmpty()) {
        item(content = Singletons.getNoFeedbackItem())
        return
    }
    val itemContent = FeedbackRecordItem(records)
    // Keyed by ticketNo, which Compose requires to be unique within the list.
    items(
        count = records.size,
        key = FeedbackItemKey({ (it as FeedbackRecord).ticketNo }, records),
        contentType = FeedbackItemContentType(NoContentType, records),
    ) { index -> itemContent(this, index) }
}

private fun LazyListScope.logReportScreen(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    item(content = Singletons.getLogReportHeadingItem())
    item(content = Singletons.getLogReportIntroItem())
    item { Field(state.logDescription, Singletons.getLogDescriptionLabel(), minLines = 3) }
    item {
        Button(onClick = {
            if (state.account.value == null) {
                report(context, state.notice, state.error, AppText.of("登录后上报日志"), true)
                return@Button
            }
            state.busy.value = true
            scope.launch {
                // The description is trimmed once and used both inside the diagnostic and as the
                // upload's own description argument.
                runCatching {
                    val description = state.logDescription.value.trim()
                    // Building the diagnostic runs on the IO dispatcher; the upload call is made
                    // outside that block.
                    val diagnostic = withContext(Dispatchers.IO) { DiagnosticLogger.create(context, description) }
                    api.uploadDiagnostic(diagnostic, description)
                }.onSuccess {
                    // The description is cleared only after a successful upload.
                    state.logDescription.value = ""
                    report(context, state.notice, state.error, String.format(AppText.of("诊断报告已上传：%1\$s"), it))
                }.onFailure {
                    if (it is CancellationException) throw it
                    report(context, state.notice, state.error, it.message ?: AppText.of("请求失败"), true)
                }
                state.busy.value = false
            }
        }, enabled = !state.busy.value, shape = ControlShape) { Text(AppText.of("上报日志")) }
    }
}

@Composable
private fun Dialogs(context: Context, api: ApiClient, scope: CoroutineScope, state: AppState) {
    // Each of the three dialogs shows while its state is non-null, independently of the others.
    // Confirm clears deleteTask first, then launches removeDownload, which refreshes the rows and
    // resets busy; complete rows get an extra warning line about the file.
    state.deleteTask.value?.let { row ->
        AlertDialog(
            onDismissRequest = { state.deleteTask.value = null },
            icon = ComposableSingletonsDownloadUi.deleteMark,
            title = Singletons.getDeleteTaskTitle(),
            text = {
                Text(AppText.of("确定删除这个下载任务吗") + if (row.complete) "\n" + AppText.of("删除后会同时移除已下载的视频文件") else "")
            },
            confirmButton = {
                TextButton(onClick = {
                    state.deleteTask.value = null
                    state.busy.value = true
                    scope.launch { removeDownload(context, row, state.notice, state.error, state.queueRefresh, state.busy) }
                }, content = Singletons.getDeleteText())
            },
            dismissButton = { TextButton(onClick = { state.deleteTask.value = null }, content = Singletons.getCancelText()) },
        )
    }
    // Confirm clears the prompt before launching so the dialog closes at once; the trace ids were
    // captured by let, and unlike other uploads busy is not touched.
    state.diagnosticUploadTraceIds.value?.let { traceIds ->
        AlertDialog(
            onDismissRequest = { state.diagnosticUploadTraceIds.value = null },
            title = Singletons.getImproveParsingTitle(),
            text = Singletons.getImproveParsingText(),
            confirmButton = {
                TextButton(onClick = {
                    state.diagnosticUploadTraceIds.value = null
                    scope.launch {
                        runCatching {
                            val description = AppText.of("用户确认上传本次解析失败诊断信息")
                            // The parse-failure diagnostic is built on IO, then uploaded with its
                            // own path argument.
                            val diagnostic = withContext(Dispatchers.IO) { DiagnosticLogger.createForParseFailures(context, traceIds, description) }
                            api.uploadDiagnostic(diagnostic, description, "android/parse/failure")
                        }.onSuccess { report(context, state.notice, state.error, String.format(AppText.of("本次解析日志已上传：%1\$s"), it)) }
                            .onFailure {
                                if (it is CancellationException) throw it
                                report(context, state.notice, state.error, it.message ?: AppText.of("请求失败"), true)
                            }
                    }
                }, content = Singletons.getAgreeToHelpText())
            },
            dismissButton = {
                TextButton(onClick = { state.diagnosticUploadTraceIds.value = null }, content = Singletons.getNotNowText())
            },
        )
    }
    // A required prompt ignores outside taps and back and has no dismiss button; the download
    // button never clears it either, so it stays up.
    state.updatePrompt.value?.let { prompt ->
        AlertDialog(
            onDismissRequest = { if (!prompt.required) state.updatePrompt.value = null },
            title = Singletons.getUpdateFoundTitle(),
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Compares the server's latest version with the installed
                    // BuildConfig.VERSION_NAME.
                    Text(String.format(AppText.of("发现新版本 v%1\$s，当前版本 v%2\$s"), prompt.release.latestVersion, BuildConfig.VERSION_NAME))
                    if (prompt.required) Text(AppText.of("当前版本已停止支持，请更新后继续使用"), color = Color(0xFFA43D3D))
                    // Release notes appear only when non-blank.
                    if (prompt.release.notes.isNotBlank()) Text(prompt.release.notes, color = Muted, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (!isSafeHttpsUrl(prompt.release.downloadUrl)) {
                        // Addresses rejected by isSafeHttpsUrl are reported and never opened.
                        report(context, state.notice, state.error, AppText.of("更新下载地址无效"), true)
                    } else {
                        // A failed start, such as no app able to open the address, is reported
                        // instead of thrown.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prompt.release.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }.onFailure { report(context, state.notice, state.error, AppText.of("无法打开更新下载地址"), true) }
                    }
                }, content = Singletons.getDownloadLatestText())
            },
            dismissButton = if (prompt.required) null else {
                { TextButton(onClick = { state.updatePrompt.value = null }, content = Singletons.getLaterText()) }
            },
        )
    }
}
