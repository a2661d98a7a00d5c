/*
 * Runnable that hands its constructor arguments, in the same order, to inspectVideoSources each
 * time it runs. The atomics, sets, reference and continuation are the caller's own objects, so
 * every run reads and updates the same parse state rather than a private copy.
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

/**
 * Nothing is checked at construction; each argument is stored as given and only used when run is
 * called.
 */
internal class PageStartedRunnable(
    private val finished: AtomicBoolean,
    private val targetPageLoaded: AtomicBoolean,
    private val inspectionBusy: AtomicBoolean,
    private val inspectionCount: AtomicInteger,
    private val webView: WebView,
    private val parserScope: CoroutineScope,
    private val handler: Handler,
    private val captureCount: AtomicInteger,
    private val douyinVideoIds: List<String>,
    private val context: Context,
    private val traceId: String,
    private val parsedSource: AtomicReference<DownloadSource?>,
    private val parsedFinalizeScheduled: AtomicBoolean,
    private val isDouyin: Boolean,
    private val domVideoIgnoredLogged: AtomicBoolean,
    private val candidates: MutableSet<String>,
    private val loggedDiagnostics: AtomicInteger,
    private val processedPayloads: MutableSet<Pair<Int, Int>>,
    private val pageErrors: AtomicInteger,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val closed: AtomicBoolean
) : Runnable {
    /**
     * Holds no state of its own, so running it again simply repeats the inspection against the
     * same shared objects.
     */
    override fun run() {
        inspectVideoSources(
            finished, targetPageLoaded,
            inspectionBusy, inspectionCount, webView, parserScope, handler, captureCount, douyinVideoIds,
            context, traceId, parsedSource, parsedFinalizeScheduled, isDouyin, domVideoIgnoredLogged,
            candidates, loggedDiagnostics, processedPayloads, pageErrors, continuation, closed
        )
    }
}
