/*
 * Processes one JSON snapshot sent from the page and decides whether parsing can end. The raw text
 * is decoded into payload and script bodies, new diagnostics and media URLs. Bodies not seen
 * before go to the Douyin payload parser; a parsed source is merged into parsedSource and finished
 * later by a delayed InspectionFinishTask. When nothing parses, media URLs gathered from
 * non-Douyin pages finish parsing at once. Each pass ends by clearing inspectionBusy and, while
 * unfinished, posting an InspectionDelayTask built from the same shared state, so passes chain
 * until finished is set.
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
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Only raw belongs to this pass. The atomics and sets are handed unchanged to the follow-up task,
 * so their values carry over between passes.
 */
internal class VideoSourceInspection(
    private val inspectionBusy: AtomicBoolean,
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val raw: String,
    private val captureCount: AtomicInteger,
    private val inspectionCount: AtomicInteger,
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
    private val closed: AtomicBoolean,
    private val parserScope: CoroutineScope,
    private val webView: WebView,
    private val targetPageLoaded: AtomicBoolean,
) {
            /**
             * Runs one inspection pass over the page-supplied payload (captured
             * payloads and scripts, diagnostics, media URLs) and schedules
             * finalization once a DownloadSource has been parsed. The reentrancy
             * guard is cleared when the pass ends.
             */
            fun inspect() {
                try {
                    handlePayload()
                } catch (error: Throwable) {
                    // Only ContentRestrictedException ends the parse as a failure. Any other
                    // error, including malformed text rejected by JSONTokener, is dropped and the
                    // follow-up pass is still posted.
                    if (error is ContentRestrictedException) {
                        failParse(finished, handler, continuation, closed, parserScope, webView, error)
                    }
                } finally {
                    // Runs on every exit path, so an exception never leaves inspectionBusy set.
                    // The follow-up is posted only while finished is false, which stops the chain
                    // once finished has been set.
                    inspectionBusy.set(false)
                    if (!finished.get()) handler.post(followUp())
                }
            }

            /**
             * Every shared field is passed on, but raw is not.
             */
            private fun followUp(): Runnable = InspectionDelayTask(
                handler = handler, finished = finished, targetPageLoaded = targetPageLoaded, inspectionBusy = inspectionBusy,
                inspectionCount = inspectionCount, webView = webView, parserScope = parserScope, captureCount = captureCount, douyinVideoIds = douyinVideoIds,
                context = context, traceId = traceId, parsedSource = parsedSource, parsedFinalizeScheduled = parsedFinalizeScheduled,
                isDouyin = isDouyin, domVideoIgnoredLogged = domVideoIgnoredLogged, candidates = candidates, loggedDiagnostics = loggedDiagnostics,
                processedPayloads = processedPayloads, pageErrors = pageErrors, continuation = continuation, closed = closed,
            )

            private fun handlePayload() {
                // A top-level value that is not a JSON object gives a null payload. Every later
                // lookup then falls back to empty lists, zero, false or an empty string.
                val payload = JSONTokener(raw).nextValue() as? JSONObject
                val payloads = payload?.optJSONArray("payloads")?.let { array ->
                    (0 until array.length()).mapNotNull { index -> array.optString(index) }
                }.orEmpty()
                val scripts = payload?.optJSONArray("scripts")?.let { array ->
                    (0 until array.length()).mapNotNull { index -> array.optString(index) }
                }.orEmpty()
                payload?.optJSONArray("diagnostics")?.let { diagnostics ->
                    val previous = loggedDiagnostics.getAndSet(diagnostics.length()) // Log only diagnostics added since the previous pass.
                    // Example: the previous pass saw 3 entries and this one has 5, so indices 3
                    // and 4 are logged and the counter becomes 5. If the array shrank, the loop is
                    // empty and the counter drops to the new, smaller length.
                    for (index in previous until diagnostics.length()) {
                        // Entries that are not JSON objects are skipped without being logged.
                        val diagnostic = diagnostics.optJSONObject(index) ?: continue
                        AndroidMediaParser.debug(
                            "webview detail status=" + diagnostic.optInt("status") +
                                " chars=" + diagnostic.optInt("chars") +
                                " detail=" + diagnostic.optBoolean("detail") +
                                " video=" + diagnostic.optBoolean("video") +
                                " bitrates=" + diagnostic.optInt("bitrates")
                        )
                    }
                }
                // Set, not added, so captureCount reflects only the current snapshot's size rather
                // than a running total across passes.
                captureCount.set(payloads.size + scripts.size)
                // Logs on the first pass and every fifth one after it, for example n = 1, 5, 10,
                // 15.
                if (inspectionCount.get() == 1 || inspectionCount.get() % 5 == 0) {
                    AndroidMediaParser.debug(
                        "webview inspect n=" + inspectionCount.get() +
                            " payloads=" + payloads.size +
                            " scripts=" + scripts.size +
                            " video=" + (payload?.optJSONObject("video") != null) +
                            " urls=" + (payload?.optJSONArray("urls")?.length() ?: 0)
                    )
                }
                // add returns false for a key already present, so only unseen bodies reach the
                // parser. Bodies are marked even when parsing returns null, so they are never
                // retried. Distinct bodies that share both length and hash count as one.
                val parsed = (payloads + scripts).filter { processedPayloads.add(it.length to it.hashCode()) }.let { bodies -> // Payloads are deduplicated by length and hash.
                    AndroidMediaParser.douyinSourcesFromCapturedPayload(
                        bodies,
                        douyinVideoIds
                    )
                }
                if (parsed != null) {
                    DiagnosticLogger.record(
                        context,
                        "douyin_quality_candidates",
                        "count=" + parsed.variants.size + ", labels=" + parsed.variants.joinToString("|", transform = QualityLabel),
                        traceId
                    )
                    AndroidMediaParser.debug(
                        "webview captured payload parsed=true variants=" + parsed.variants.size
                    )
                    // Example: current has 3 variants; a parse with 3 keeps current, one with 4
                    // replaces it. A null current always takes the new parse.
                    parsedSource.updateAndGet(InspectionSourceChooser(parsed))
                    // Only the first successful parse schedules the finish task. Later parses only
                    // update parsedSource, which that task reads when it runs.
                    if (parsedFinalizeScheduled.compareAndSet(false, true)) {
                        handler.postDelayed( // Give later payloads a moment to supply more variants before finishing.
                            InspectionFinishTask(
                                finished,
                                parsedSource,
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
                                webView
                            ), 3500L)
                    }
                } else {
                    // A missing video object or url yields an empty string, which counts as blank.
                    val domVideo = payload?.optJSONObject("video")?.optString("url").orEmpty()
                    // For Douyin the DOM video URL is never used as a source. The compareAndSet
                    // makes this notice appear only once across all passes sharing the flag.
                    if (isDouyin && domVideo.isNotBlank() && domVideoIgnoredLogged.compareAndSet(false, true)) {
                        DiagnosticLogger.record(
                            context,
                            "webview_dom_video_ignored",
                            "reason=missing_matching_aweme_detail",
                            traceId
                        )
                        AndroidMediaParser.debug(
                            "webview dom video ignored reason=missing_matching_aweme_detail"
                        )
                    }
                    val urls = payload?.optJSONArray("urls")
                    // A missing urls array gives zero iterations. On Douyin pages the loop still
                    // runs but adds nothing.
                    for (index in 0 until (urls?.length() ?: 0)) {
                        val url = urls?.optString(index).orEmpty()
                        // candidates is a set, so a URL reported in several passes is stored once.
                        if (!isDouyin && WebViewMediaParser.isMediaCandidate(url)) candidates.add(url)
                    }
                    // Non-Douyin pages finish on the first pass where the candidate set is
                    // non-empty, passing the page title or an empty string. In this class, Douyin
                    // pages reach finishParse only through the scheduled InspectionFinishTask.
                    if (candidates.isNotEmpty() && !isDouyin) {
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
                            payload?.optString("title").orEmpty()
                        )
                    }
                }
            }
        }
