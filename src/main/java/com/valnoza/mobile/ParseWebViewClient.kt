/*
 * Watches one WebView's page loads and feeds the shared parse state. For non-Douyin loads, request
 * interception collects media candidate URLs. For Douyin loads, the page callbacks inject the
 * capture script and a one-time detail probe. While bootstrapPending is set, the first Douyin page
 * to finish is treated as a bootstrap: PageFinishedRunnable gets the source 1.2 s later, and only
 * later finishes count as the target page. Once the target has loaded, each finished page is
 * inspected at once, and each new page start posts a PageStartedRunnable 700 ms later. Main-frame
 * failures and selected HTTP errors are counted and logged.
 */
package com.valnoza.mobile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

// Hooks fetch and XHR so that recent responses mentioning aweme or play_addr are kept in window.__VT_CAPTURE__.
private const val CAPTURE_INSTALLER_SCRIPT =
    "(()=> {\n" +
        "      if (window.__VT_CAPTURE_READY__) return;\n" +
        "      window.__VT_CAPTURE_READY__ = true;\n" +
        "      window.__VT_CAPTURE__ = [];\n" +
        "      const push = value => {\n" +
        "        if (typeof value === 'string' && value.length < 750000 &&\n" +
        "            (value.includes('aweme') || value.includes('play_addr'))) {\n" +
        "          window.__VT_CAPTURE__.push(value);\n" +
        "          if (window.__VT_CAPTURE__.length > 16) window.__VT_CAPTURE__.shift();\n" +
        "        }\n" +
        "      };\n" +
        "      const originalFetch = window.fetch;\n" +
        "      window.fetch = async (...args) => {\n" +
        "        const response = await originalFetch(...args);\n" +
        "        try { response.clone().text().then(push).catch(() => {}); } catch {}\n" +
        "        return response;\n" +
        "      };\n" +
        "      const originalOpen = XMLHttpRequest.prototype.open;\n" +
        "      const originalSend = XMLHttpRequest.prototype.send;\n" +
        "      XMLHttpRequest.prototype.open = function(method, url, ...rest) {\n" +
        "        this.__vtUrl = url;\n" +
        "        return originalOpen.call(this, method, url, ...rest);\n" +
        "      };\n" +
        "      XMLHttpRequest.prototype.send = function(...args) {\n" +
        "        this.addEventListener('load', () => { try { push(String(this.responseText || '')); } catch {} });\n" +
        "        return originalSend.apply(this, args);\n" +
        "      };\n" +
        "    })()"

/**
 * When documentStartCapture is true, this class never injects CAPTURE_INSTALLER_SCRIPT itself.
 * When it is false, the script is injected at every Douyin page start and again at every target
 * finish.
 */
class ParseWebViewClient(
    private val source: String,
    private val context: Context,
    private val traceId: String,
    private val isDouyin: Boolean,
    private val documentStartCapture: Boolean,
    private val douyinVideoIds: List<String>,
    private val continuation: CancellableContinuation<DownloadSource>,
    private val parserScope: CoroutineScope,
    private val handler: Handler,
    private val webView: WebView,
    private val closed: AtomicBoolean,
    private val finished: AtomicBoolean,
    private val bootstrapPending: AtomicBoolean,
    private val targetPageLoaded: AtomicBoolean,
    private val probeStarted: AtomicBoolean,
    private val inspectionBusy: AtomicBoolean,
    private val parsedFinalizeScheduled: AtomicBoolean,
    private val domVideoIgnoredLogged: AtomicBoolean,
    private val parsedSource: AtomicReference<DownloadSource?>,
    private val candidates: MutableSet<String>,
    private val processedPayloads: MutableSet<Pair<Int, Int>>,
    private val inspectionCount: AtomicInteger,
    private val loggedDiagnostics: AtomicInteger,
    private val loggedHttpErrors: AtomicInteger,
    private val captureCount: AtomicInteger,
    private val pageErrors: AtomicInteger,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url.toString()

        return (
                url.startsWith("http://", ignoreCase = true) ||
                        url.startsWith("https://", ignoreCase = true)
                ) && !AndroidMediaParser.isSafePageUrl(url)
    }

    /**
     * Both overloads route to intercept. Older WebView versions call only the String overload, so
     * candidates are still collected there.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        return intercept(view, request.url.toString())
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun shouldInterceptRequest(
        view: WebView,
        url: String,
    ): WebResourceResponse? {
        return intercept(view, url)
    }

    /**
     * WebView calls this on a background worker thread, not the handler's thread, so candidates is
     * written from that thread.
     */
    private fun intercept(
        view: WebView,
        url: String,
    ): WebResourceResponse? {
        // Douyin loads never add candidates here. For them, the capture script and the detail
        // probe are the only sources this class sets up.
        if (!isDouyin && WebViewMediaParser.isMediaCandidate(url)) {
            candidates.add(url)
        }

        // The default implementation returns null, so every request loads normally and this client
        // only observes it.
        return super.shouldInterceptRequest(view, url)
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?,
    ) {
        AndroidMediaParser.debug(
            "webview page started host=${Uri.parse(url).host.orEmpty()}",
        )

        // Page starts before the target has loaded, such as the Douyin bootstrap, schedule
        // nothing. After it has loaded, every further start, for example a redirect or a new
        // navigation, posts its own runnable.
        if (targetPageLoaded.get()) {
            handler.postDelayed(PageStartedRunnable(
                finished, targetPageLoaded, inspectionBusy, inspectionCount, webView, parserScope, handler,
                captureCount, douyinVideoIds, context, traceId, parsedSource, parsedFinalizeScheduled, isDouyin,
                domVideoIgnoredLogged, candidates, loggedDiagnostics, processedPayloads, pageErrors, continuation, closed,
            ), 700)
        }

        // The __VT_CAPTURE_READY__ guard makes the second injection at page finish a no-op within
        // one document. A new document gets fresh hooks and an empty buffer.
        if (isDouyin && !documentStartCapture) {
            view.evaluateJavascript(CAPTURE_INSTALLER_SCRIPT, null)
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        AndroidMediaParser.debug(
            "webview page finished host=${Uri.parse(url).host.orEmpty()}",
        )

        // compareAndSet uses up the bootstrap flag exactly once. That finish returns before the
        // target is marked, the capture is installed or an inspection runs, and later finishes
        // fall through to the code below.
        if (isDouyin && bootstrapPending.compareAndSet(true, false)) {
            AndroidMediaParser.debug(
                "webview bootstrap complete; opening target page",
            )

            // The 1_200 ms delay lets the bootstrap page settle before PageFinishedRunnable acts
            // on the source.
            handler.postDelayed(PageFinishedRunnable(finished, targetPageLoaded, view, source), 1_200)

            return
        }

        // Any finished page past the Douyin bootstrap is the target, so it can be inspected.
        targetPageLoaded.set(true)

        if (isDouyin && !documentStartCapture) {
            view.evaluateJavascript(CAPTURE_INSTALLER_SCRIPT, null)
        }

        if (isDouyin) {
            // Picks at most one id. For a URL ending in a 19-digit segment, that segment is used.
            // A segment like "abc" or a 12-digit number falls back to the first douyinVideoIds
            // entry, and if that list is empty the probe gets an empty list.
            val videoIds = listOfNotNull(
                Uri.parse(url).lastPathSegment
                    ?.takeIf { it.matches(Regex("\\d{15,22}")) }
                    ?: douyinVideoIds.firstOrNull(),
            )

            // The probe is injected once per client. Later target pages, even with a different id,
            // are not probed again.
            if (probeStarted.compareAndSet(false, true)) {
                AndroidMediaParser.debug(
                    "webview detail probe started ids=${videoIds.size}",
                )

                // The callback is null, so the script's result is discarded. Anything it finds
                // must reach the page state that inspectVideoSources reads.
                view.evaluateJavascript(
                    WebViewMediaParser.douyinProbeScript(videoIds),
                    null,
                )
            }
        }

        // Every target-page finish inspects immediately, on top of any delayed inspections posted
        // from elsewhere.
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

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored, so pageErrors counts only main-frame failures.
        if (request.isForMainFrame) {
            pageErrors.incrementAndGet()

            // The full description goes to DiagnosticLogger, while the debug line below cuts it to
            // 80 characters.
            DiagnosticLogger.record(
                context = context,
                event = "webview_page_error",
                detail = "host=${request.url.host.orEmpty()}, " +
                        "code=${error.errorCode}, description=${error.description}",
                traceId = traceId,
            )

            AndroidMediaParser.debug(
                "webview main-frame error code=${error.errorCode} " +
                        "description=${error.description.take(80)}",
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // A response is logged only if it is the main frame, a Douyin aweme/detail call, or a URL
        // that isMediaCandidate accepts.
        val important =
            request.isForMainFrame ||
                    (isDouyin && request.url.path.orEmpty().contains("aweme/detail")) ||
                    WebViewMediaParser.isMediaCandidate(request.url.toString())

        if (!important) return

        // The counter rises for every important error, so only the first 50 are recorded. The 51st
        // reads 51 and is skipped, but the debug line below still runs for every one.
        if (loggedHttpErrors.incrementAndGet() <= 50) {
            DiagnosticLogger.record(
                context = context,
                event = "webview_http_response",
                detail = "host=${request.url.host.orEmpty()}, " +
                        "status=${errorResponse.statusCode}, " +
                        "mime=${errorResponse.mimeType.orEmpty()}, " +
                        "main_frame=${request.isForMainFrame}",
                traceId = traceId,
            )
        }

        AndroidMediaParser.debug(
            "webview http error main=${request.isForMainFrame} " +
                    "host=${request.url.host.orEmpty()} " +
                    "status=${errorResponse.statusCode}",
        )
    }
}
