/*
 * Deferred finish step that runs after a captured payload has been parsed into a DownloadSource.
 * When run, it checks the shared finished flag and, if parsing is still open, hands all the shared
 * parser state to finishParse. The source comes from parsedSource when run executes, not when the
 * task is built. So if a later pass chose a source with more variants during the delay, that
 * richer source is the one used.
 */
package com.valnoza.mobile

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class InspectionFinishTask(
    private val finished: AtomicBoolean,
    private val parsedSource: AtomicReference<DownloadSource?>,
    private val context: Context,
    private val candidates: MutableSet<String>,
    private val inspectionCount: AtomicInteger,
    private val captureCount: AtomicInteger,
    private val pageErrors: AtomicInteger,
    private val traceId: String,
    private val handler: Handler,
    private val isDouyin: Boolean,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val closed: AtomicBoolean,
    private val parserScope: CoroutineScope,
    private val webView: WebView,
) : Runnable {
            override fun run() {
                // If another path has already set finished, the task does nothing, so a
                // late-running task cannot start a second finish from here.
                if (!finished.get()) {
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
                        parsedSource.get()
                    )
                }
            }
        }
