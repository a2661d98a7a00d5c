/*
 * Runnable that makes one call to inspectVideoSources, passing each captured value through by
 * name, and so ends the delay chain that InspectionDelayTask starts. Because the flags, counters,
 * reference and sets are the same objects the WebView client holds, the inspection reads and
 * changes the shared parse state, not a snapshot of it.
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

/**
 * The constructor order differs from InspectionDelayTask's, where handler comes first. Callers use
 * named arguments, so that difference is harmless, but keep using named arguments when adding
 * fields.
 */
internal class InspectionFinalTask(
    private val context: Context,
    private val traceId: String,
    private val isDouyin: Boolean,
    private val douyinVideoIds: List<String>,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val parserScope: CoroutineScope,
    private val handler: Handler,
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
     * This runs on the handler's Looper thread, so inspectVideoSources is called there. Every run
     * is a separate inspection.
     */
    override fun run() {
        inspectVideoSources(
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
        )
    }
}
