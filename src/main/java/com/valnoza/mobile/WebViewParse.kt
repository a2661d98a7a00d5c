/*
 * Resolves a page URL to a DownloadSource by loading it in an off-screen WebView and reading video
 * data back out of the page, suspending the caller until a result, a failure or cancellation.
 * webViewParse builds one set of atomic flags, counters and synchronized sets and hands the same
 * instances to the page client, the timeout task and inspectVideoSources, so every path sees one
 * shared state. inspectVideoSources evaluates a script in the page and passes the JSON result to
 * VideoSourceInspection on an IO coroutine. finishParse and failParse share the finished flag, so
 * only the first of them resumes the continuation, always on the main looper, and then calls
 * closeParser to tear down.
 */
package com.valnoza.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("SetJavaScriptEnabled")
internal suspend fun webViewParse(
    source: String,
    context: Context,
    douyinVideoIds: List<String>,
    traceId: String,
): DownloadSource = suspendCancellableCoroutine { continuation ->
    val handler = Handler(Looper.getMainLooper())
    // Media URLs gathered during inspection; iterating it needs a lock on the set itself, as
    // finishParse does.
    val candidates = Collections.synchronizedSet(mutableSetOf<String>())
    // Integer pairs handed to VideoSourceInspection; synchronized because it is shared with
    // coroutines running on Dispatchers.IO.
    val processedPayloads = Collections.synchronizedSet(HashSet<Pair<Int, Int>>())
    // finished makes the continuation resume at most once; closed makes teardown run at most once,
    // since cancellation can close the parser without anything finishing.
    val finished = AtomicBoolean(false)
    val closed = AtomicBoolean(false)
    val targetPageLoaded = AtomicBoolean()
    val inspectionBusy = AtomicBoolean()
    val parsedFinalizeScheduled = AtomicBoolean()
    val domVideoIgnoredLogged = AtomicBoolean()
    val inspectionCount = AtomicInteger()
    val captureCount = AtomicInteger()
    val pageErrors = AtomicInteger()
    val parsedSource = AtomicReference<DownloadSource?>(null)
    val loggedDiagnostics = AtomicInteger()
    val loggedHttpErrors = AtomicInteger()
    // A URL with no host gives an empty string and so isDouyin is false. For example, host
    // v.douyin.com matches through endsWith(".douyin.com"), while notdouyin.com does not, because
    // the suffix needs the leading dot.
    val host = Uri.parse(source).host.orEmpty().lowercase(Locale.ROOT)
    val isDouyin = host == "douyin.com" || host.endsWith(".douyin.com") ||
        host == "iesdouyin.com" || host.endsWith(".iesdouyin.com")
    // Only Douyin-hosted sources start with a bootstrap pending, and only other sources count the
    // probe as already started.
    val bootstrapPending = AtomicBoolean(isDouyin)
    val probeStarted = AtomicBoolean(!isDouyin)
    // SupervisorJob keeps one failed inspection coroutine from cancelling the others; closeParser
    // cancels the whole scope.
    val parserScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // JavaScript must be on for both the injected capture script and evaluateJavascript, and
    // lifting the gesture requirement lets page video start playback without a tap.
    val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
    }
    // Response capture runs only on Douyin hosts and only where the WebView supports
    // document-start scripts; everywhere else window.__VT_CAPTURE__ stays undefined and the
    // inspection script reads an empty list.
    val documentStart = isDouyin &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    AndroidMediaParser.debug(
        "webview start douyin=$isDouyin documentStart=$documentStart ids=${douyinVideoIds.size}"
    )
    if (documentStart) {
        // Keeps the latest fetch/XHR response bodies that mention aweme or play_addr.
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            """(()=> {
      if (window.__VT_CAPTURE_READY__) return;
      window.__VT_CAPTURE_READY__ = true;
      window.__VT_CAPTURE__ = [];
      const push = value => {
        if (typeof value === 'string' && value.length < 750000 &&
            (value.includes('aweme') || value.includes('play_addr'))) {
          window.__VT_CAPTURE__.push(value);
          if (window.__VT_CAPTURE__.length > 16) window.__VT_CAPTURE__.shift();
        }
      };
      const originalFetch = window.fetch;
      window.fetch = async (...args) => {
        const response = await originalFetch(...args);
        try { response.clone().text().then(push).catch(() => {}); } catch {}
        return response;
      };
      const originalOpen = XMLHttpRequest.prototype.open;
      const originalSend = XMLHttpRequest.prototype.send;
      XMLHttpRequest.prototype.open = function(method, url, ...rest) {
        this.__vtUrl = url;
        return originalOpen.call(this, method, url, ...rest);
      };
      XMLHttpRequest.prototype.send = function(...args) {
        this.addEventListener('load', () => { try { push(String(this.responseText || '')); } catch {} });
        return originalSend.apply(this, args);
      };
    })()""",
            setOf(
                "https://douyin.com",
                "https://*.douyin.com",
                "https://iesdouyin.com",
                "https://*.iesdouyin.com",
            ),
        )
    }
    // The page client receives the same shared instances, including the continuation and closed
    // flag, so it can finish or fail the parse itself.
    webView.webViewClient = ParseWebViewClient(
        isDouyin = isDouyin, bootstrapPending = bootstrapPending, handler = handler,
        probeStarted = probeStarted, documentStartCapture = documentStart,
        douyinVideoIds = douyinVideoIds, inspectionBusy = inspectionBusy,
        finished = finished, source = source, targetPageLoaded = targetPageLoaded,
        captureCount = captureCount, webView = webView, parserScope = parserScope,
        pageErrors = pageErrors, context = context, traceId = traceId,
        parsedSource = parsedSource, parsedFinalizeScheduled = parsedFinalizeScheduled,
        domVideoIgnoredLogged = domVideoIgnoredLogged, candidates = candidates,
        loggedDiagnostics = loggedDiagnostics, processedPayloads = processedPayloads,
        inspectionCount = inspectionCount,
        continuation = continuation, closed = closed, loggedHttpErrors = loggedHttpErrors,
    )
    // The timeout fires 35 seconds after start on the main looper; closeParser's
    // removeCallbacksAndMessages(null) drops it once the parse has closed.
    handler.postDelayed(TimeoutTask(
        context = context, captureCount = captureCount, pageErrors = pageErrors,
        inspectionCount = inspectionCount, candidates = candidates, webView = webView,
        traceId = traceId, isDouyin = isDouyin, finished = finished, handler = handler,
        continuation = continuation, closed = closed, parserScope = parserScope,
    ), 35_000)
    // Cancelling the caller's coroutine hands the same handler, closed flag, scope and view to
    // CloseErrorHandler.
    continuation.invokeOnCancellation(CloseErrorHandler(handler, closed, parserScope, webView))
    // A Douyin-hosted source does not load its own URL first; the site's home page loads instead,
    // which matches bootstrapPending starting true.
    webView.loadUrl(if (isDouyin) "https://www.douyin.com/" else source)
}

internal fun closeParser(
    closed: AtomicBoolean,
    handler: Handler,
    scope: CoroutineScope,
    view: WebView,
) {
    // The first caller wins; a second close from the timeout, cancellation or finish path returns
    // here.
    if (!closed.compareAndSet(false, true)) return
    // Clears the pending timeout and any other posted work, so none of it runs against a destroyed
    // view.
    handler.removeCallbacksAndMessages(null)
    // Cancelling the scope stops inspection coroutines before the view they use goes away.
    scope.cancel()
    view.stopLoading()
    // The page is replaced with a blank one before destroy, after loading was stopped.
    view.loadUrl("about:blank")
    view.destroy()
}

internal fun finishParse(
    finished: AtomicBoolean,
    context: Context,
    candidates: Set<String>,
    inspectionCount: AtomicInteger,
    captureCount: AtomicInteger,
    pageErrors: AtomicInteger,
    traceId: String,
    handler: Handler,
    isDouyin: Boolean,
    continuation: kotlinx.coroutines.CancellableContinuation<DownloadSource>,
    closed: AtomicBoolean,
    parserScope: CoroutineScope,
    webView: WebView,
    parsed: DownloadSource? = null,
    title: String = "",
) {
    // finished is shared with failParse, so whichever runs first decides the outcome.
    if (!finished.compareAndSet(false, true)) return
    DiagnosticLogger.record(context, "webview_parse_finished",
        "success=${parsed != null || candidates.isNotEmpty()}, title_present=${title.isNotBlank()}, " +
            "inspections=${inspectionCount.get()}, captures=${captureCount.get()}, " +
            "page_errors=${pageErrors.get()}, media_candidates=${candidates.size}", traceId)
    // The outcome is logged on the calling thread, but resuming and teardown run on the main
    // looper, where the WebView can be destroyed.
    handler.post {
        AndroidMediaParser.debug("webview finish parsed=${parsed != null} " +
            "titlePresent=${title.isNotBlank()} inspections=${inspectionCount.get()} " +
            "captures=${captureCount.get()} pageErrors=${pageErrors.get()} " +
            "candidates=${candidates.size}")
        // Douyin pages only succeed through a parsed source, never through a raw candidate URL.
        val fallback = if (!isDouyin) synchronized(candidates) { candidates.firstOrNull() } else null
        // If the caller was already cancelled, nothing is resumed, but the parser is still closed
        // below.
        if (continuation.isActive) {
            // A parsed source always wins. For example, with parsed null on a non-Douyin page and
            // candidates {"a.mp4"}, the result is DownloadSource("a.mp4", title), using the
            // default title when title is blank; with no candidates the caller gets the
            // IllegalArgumentException.
            val source = parsed ?: fallback?.let {
                DownloadSource(it, title.ifBlank { "媒体视频" })
            }
            if (source != null) continuation.resume(source)
            else continuation.resumeWithException(
                IllegalArgumentException(AppText.of("页面未返回可下载的 MP4 视频")),
            )
        }
        closeParser(closed, handler, parserScope, webView)
    }
}

internal fun failParse(
    finished: AtomicBoolean,
    handler: Handler,
    continuation: kotlinx.coroutines.CancellableContinuation<DownloadSource>,
    closed: AtomicBoolean,
    parserScope: CoroutineScope,
    webView: WebView,
    failure: Throwable,
) {
    // A failure after a finish, or after an earlier failure, is dropped.
    if (!finished.compareAndSet(false, true)) return
    handler.post {
        if (continuation.isActive) continuation.resumeWithException(failure)
        closeParser(closed, handler, parserScope, webView)
    }
}

internal fun inspectVideoSources(
    finished: AtomicBoolean,
    targetPageLoaded: AtomicBoolean,
    inspectionBusy: AtomicBoolean,
    inspectionCount: AtomicInteger,
    webView: WebView,
    parserScope: CoroutineScope,
    handler: Handler,
    captureCount: AtomicInteger,
    douyinVideoIds: List<String>,
    context: Context,
    traceId: String,
    parsedSource: AtomicReference<DownloadSource?>,
    parsedFinalizeScheduled: AtomicBoolean,
    isDouyin: Boolean,
    domVideoIgnoredLogged: AtomicBoolean,
    candidates: MutableSet<String>,
    loggedDiagnostics: AtomicInteger,
    processedPayloads: MutableSet<Pair<Int, Int>>,
    pageErrors: AtomicInteger,
    continuation: kotlinx.coroutines.CancellableContinuation<DownloadSource>,
    closed: AtomicBoolean,
) {
    // Skips when the parse is done, the target page has not loaded, or another inspection still
    // holds inspectionBusy; this function sets the flag and passes it on but never clears it.
    if (finished.get() || !targetPageLoaded.get() ||
        !inspectionBusy.compareAndSet(false, true)
    ) return
    // Counts inspections actually started, for the diagnostics that finishParse writes.
    inspectionCount.incrementAndGet()
    // Collects the page title, the first video element, media URLs and captured payloads.
    val script =
        """(()=>{
      const compact=(values,budget)=>{
        const out=[];
        for(let i=values.length-1;i>=0&&budget>0;i--){
          const value=values[i];
          if(typeof value!=='string'||value.length>750000||value.length>budget) continue;
          out.push(value); budget-=value.length;
        }
        return out.reverse();
      };
      const isDouyin=/(\.|^)douyin\.com$/i.test(location.hostname);
      return ({
      title:document.querySelector('meta[property="og:title"]')?.content||document.title||'',
      video:(()=>{const v=document.querySelector('video');return v?{
        url:v.currentSrc||v.src||v.getAttribute('src')||'',
        width:v.videoWidth||0,height:v.videoHeight||0,
        duration:Number.isFinite(v.duration)?v.duration:0,readyState:v.readyState||0
      }:null})(),
      urls:isDouyin?[]:[
        ...Array.from(document.querySelectorAll('video,source'))
          .flatMap(e=>[e.currentSrc,e.src,e.getAttribute('src'),e.getAttribute('data-src')])
          .filter(Boolean),
        ...performance.getEntriesByType('resource').slice(-40).map(e=>e.name)
      ],
      payloads:compact(window.__VT_CAPTURE__||[],1500000),
      diagnostics:(window.__VT_DIAG__||[]).slice(-4),
      scripts:compact(Array.from(document.scripts)
        .map(s=>s.textContent||'')
        .filter(s=>s.includes('aweme')||s.includes('play_addr')),1500000)
      });
    })()"""
    // The callback gets the script result as a JSON string, and its processing moves onto
    // parserScope, so closing the parser also cancels it.
    webView.evaluateJavascript(script) { value ->
        parserScope.launch {
            VideoSourceInspection(inspectionBusy, finished, handler, value, captureCount, inspectionCount,
                douyinVideoIds, context, traceId, parsedSource, parsedFinalizeScheduled, isDouyin,
                domVideoIgnoredLogged, candidates, loggedDiagnostics, processedPayloads,
                pageErrors, continuation, closed, parserScope, webView, targetPageLoaded).inspect()
        }
    }
}
