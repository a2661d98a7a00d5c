/*
 * Adds a second delay before an inspection: when it runs, it schedules an InspectionFinalTask 900
 * ms later on the same handler and forwards all its captured state unchanged. The flags, counters,
 * reference and sets are the caller's own objects, passed by reference, so anything the final task
 * changes is visible to every other holder. Running this task therefore leads to
 * inspectVideoSources only after whatever delay it was posted with, plus 900 ms.
 */
package com.valnoza.mobile

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class InspectionDelayTask(
    private val handler: Handler,
    private val context: Context,
    private val traceId: String,
    private val isDouyin: Boolean,
    private val douyinVideoIds: List<String>,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val parserScope: CoroutineScope,
    private val webView: WebView,
    private val closed: AtomicBoolean,
    private val finished: AtomicBoolean,
    private val targetPageLoaded: AtomicBoolean,
    private val inspectionBusy: AtomicBoolean,
    private val parsedFinalizeScheduled: AtomicBoolean,
    private val domVideoIgnoredLogged: AtomicBoolean,
    private val parsedSource: AtomicReference<DownloadSource?>,
    private val candidates: MutableSet<String>,
    private val processedPayloads: MutableSet<Pair<Int, Int>>,
    private val inspectionCount: AtomicInteger,
    private val loggedDiagnostics: AtomicInteger,
    private val captureCount: AtomicInteger,
    private val pageErrors: AtomicInteger,
) : Runnable {
    /**
     * Each run schedules a new final task, so running this twice schedules two inspections. For
     * example, a run at time T fires the inspection at about T+900 ms, or later if the handler's
     * thread is busy.
     */
    override fun run() {
        handler.postDelayed(
            InspectionFinalTask(
                context = context,
                traceId = traceId,
                isDouyin = isDouyin,
                douyinVideoIds = douyinVideoIds,
                continuation = continuation,
                parserScope = parserScope,
                handler = handler,
                webView = webView,
                closed = closed,
                finished = finished,
                targetPageLoaded = targetPageLoaded,
                inspectionBusy = inspectionBusy,
                parsedFinalizeScheduled = parsedFinalizeScheduled,
                domVideoIgnoredLogged = domVideoIgnoredLogged,
                parsedSource = parsedSource,
                candidates = candidates,
                processedPayloads = processedPayloads,
                inspectionCount = inspectionCount,
                loggedDiagnostics = loggedDiagnostics,
                captureCount = captureCount,
                pageErrors = pageErrors,
            ),
            900,
        )
    }
}
