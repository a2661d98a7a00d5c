/*
 * Runnable that ends parsing when the time limit is reached, whether or not a source has been
 * found. It first records a diagnostic and a debug line built from the counters, the candidate set
 * and the WebView's current host, all read when run executes. It then calls finishParse with no
 * parsed source. Douyin pages add an extra title argument; the call is otherwise the same. Unlike
 * InspectionFinishTask, run does not read finished before calling finishParse.
 */
package com.valnoza.mobile

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class TimeoutTask(
    private val context: Context,
    private val inspectionCount: AtomicInteger,
    private val captureCount: AtomicInteger,
    private val pageErrors: AtomicInteger,
    private val candidates: MutableSet<String>,
    private val webView: WebView,
    private val traceId: String,
    private val isDouyin: Boolean,
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val closed: AtomicBoolean,
    private val parserScope: CoroutineScope,
) : Runnable {
            override fun run() {
                // A null url becomes an empty string; Uri.parse of that has a null host, which
                // orEmpty turns into an empty string. The timeout figure in the message is a
                // literal, not a value taken from this class.
                DiagnosticLogger.record(
                    context,
                    "webview_parse_timeout",
                    "timeout_ms=35000" +
                        ", inspections=" + inspectionCount.get() +
                        ", captures=" + captureCount.get() +
                        ", page_errors=" + pageErrors.get() +
                        ", media_candidates=" + candidates.size +
                        ", current_host=" + Uri.parse(webView.url.orEmpty()).host.orEmpty(),
                    traceId
                )
                // Repeats the same figures, except the candidate count, in the debug output; each
                // counter is read again, so a value may differ from the one just recorded if it
                // changed in between.
                AndroidMediaParser.debug(
                    "webview timeout inspections=" + inspectionCount.get() +
                        " captures=" + captureCount.get() +
                        " pageErrors=" + pageErrors.get() +
                        " currentHost=" + Uri.parse(webView.url.orEmpty()).host.orEmpty()
                )
                if (isDouyin) {
                    // Douyin finishes with a fixed title.
                    finishParse(
                        finished,
                        context,
                        candidates,
                        inspectionCount,
                        captureCount,
                        pageErrors,
                        traceId,
                        handler,
                        isDouyin,
                        continuation,
                        closed,
                        parserScope,
                        webView,
                        null,
                        "抖音视频"
                    )
                } else {
                    // With no title argument, the title is left to finishParse's own handling.
                    finishParse(
                        finished,
                        context,
                        candidates,
                        inspectionCount,
                        captureCount,
                        pageErrors,
                        traceId,
                        handler,
                        isDouyin,
                        continuation,
                        closed,
                        parserScope,
                        webView,
                        null
                    )
                }
            }
        }
