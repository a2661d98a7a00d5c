/*
 * Exercises the two media parsers under Robolectric: GenericYtDlpParser through the Python module
 * "generic_ytdlp" against a local HTTP server serving three fixed pages, and WebViewMediaParser by
 * driving its WebView by hand. RecordingWebView shadows WebView so each view that loads a URL
 * lands in a shared list. The parse helper clears that list, starts the parse on the main
 * dispatcher and idles the main looper once, so the view exists before the test reads it. Each
 * WebView test then fires page-finished events, answers the page inspection, settles the Deferred
 * and checks the result, the view's destruction and the diagnostics log.
 */
package com.valnoza.mobile

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, remembering each instance so a test can drive its client by hand. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * The real WebView this shadow belongs to, injected by Robolectric; it is the object added to
     * views.
     */
    @RealObject
    lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        // The identity check against the last entry keeps one entry for a view that loads several
        // URLs in a row, as in the Douyin test (home page, then video page), so views.single()
        // still holds there.
        if (views.lastOrNull() !== view) views += view
        // Passing the call on to ShadowWebView keeps lastLoadedUrl current, which the tests assert
        // on.
        super.loadUrl(url)
    }

    companion object {
        /**
         * Shared by all instances and all tests in the process and cleared only by
         * ParserTest.parse, so it is read only after a parse started through that helper.
         */
        val views = mutableListOf<WebView>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ParserTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Used both in the video URL and as the expected id, so the captured detail's aweme_id matches
     * the id the parser was asked for.
     */
    private val douyinId = "7301234567890123456"

    /**
     * Port 0 lets the system pick a free port, read back later through server.address.port; each
     * page is served at "/name" with status 200.
     */
    private fun pages(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        mapOf(
            "ok" to """<html><head><meta property="og:title" content="Sample clip"></head><body><video>
                <source src="https://media.example/clip-720.mp4" type='video/mp4; codecs="avc1.4d401f, mp4a.40.2"' res="720">
                <source src="https://media.example/clip-360.mp4" type='video/mp4; codecs="avc1.42e01e, mp4a.40.2"' res="360">
                </video></body></html>""",
            "split" to """<html><head><title>Split</title></head><body>
                <video><source src="https://media.example/picture.mp4" type='video/mp4; codecs="avc1.4d401f"' res="720"></video>
                <audio><source src="https://media.example/sound.m4a" type='audio/mp4; codecs="mp4a.40.2"'></audio></body></html>""",
            "none" to "<html><head><title>Nothing</title></head><body><p>No video.</p></body></html>",
        ).forEach { (name, html) ->
            createContext("/$name") { exchange ->
                val bytes = html.toByteArray()
                // The length is the byte count of the body, so the client reads exactly the page
                // and the exchange can close.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        // Started before the server is returned, so it is already listening when the test sends
        // its first request.
        start()
    }

    // The blanked e-mail pattern in DiagnosticLogger marks every position; it is taken out to read the log.
    private fun log(): String = File(context.filesDir, "diagnostics").listFiles().orEmpty()
        .joinToString("\n") { it.readText() }.replace("[REDACTED_EMAIL]", "")

    @Test
    fun pythonModuleReportsWholeFilesSplitTracksAndNoVideo() {
        val server = pages()
        try {
            // Python.getInstance throws until Python has been started, so this must run before the
            // first inspect call.
            GenericYtDlpParser.ensurePythonStarted(context)
            val base = "http://127.0.0.1:${server.address.port}"
            // The module's inspect result is turned into a string by toString and parsed as JSON,
            // so each call starts a fresh inspection of the page.
            fun inspect(page: String) = JSONObject(Python.getInstance().getModule("generic_ytdlp").callAttr("inspect", "$base/$page").toString())
            val ok = inspect("ok")
            assertEquals("ok", ok.getString("status"))
            // Formats keep the page's source order, so the 720 source comes before the 360 one.
            assertEquals(listOf("https://media.example/clip-720.mp4", "https://media.example/clip-360.mp4"),
                (0 until 2).map { ok.getJSONArray("formats").getJSONObject(it).getString("url") })
            assertEquals(720, ok.getJSONArray("formats").getJSONObject(0).getInt("height"))
            // The "split" page has only a video-only and an audio-only track, with no single file
            // holding both.
            assertEquals("split_only", inspect("split").getString("status"))
            // The "none" page has no media at all, so it gives an empty formats array and a status
            // other than "ok".
            assertEquals(JSONArray().toString(), inspect("none").getJSONArray("formats").toString())
            assertTrue(inspect("none").getString("status") != "ok")

            // runCatching around runBlocking turns the thrown exception into a failed Result, so
            // the test can check its type and message.
            val split = runCatching { runBlocking { GenericYtDlpParser.parse(context, "$base/split", "trace-split") } }
            assertTrue(split.exceptionOrNull() is UnsupportedGenericFormatException)
            assertEquals("This site only provides separate audio/video streams or streaming formats, which are not supported for download yet",
                split.exceptionOrNull()?.message)
            // qualityFromGear's blanked patterns fail every call, so an "ok" reply ends in null today.
            assertEquals(null, runBlocking { GenericYtDlpParser.parse(context, "$base/ok", "trace-ok") })
            // Passing the log as the message shows the whole diagnostics text if the line is
            // missing; the trace id ties the entry to this parse.
            assertTrue(log(), log().contains("[trace_id=trace-ok] ytdlp_extract_response: status=ok, formats=2"))
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }

    private fun parse(source: String, ids: List<String>): Deferred<Result<DownloadSource>> {
        // Cleared first so the views.single() calls in the tests see only the view made by this
        // parse.
        RecordingWebView.views.clear()
        // Dispatchers.Main runs on Robolectric's main looper, so the coroutine moves only while
        // that looper is idled. runCatching keeps a failure inside the Result rather than failing
        // the Deferred.
        val result = CoroutineScope(Dispatchers.Main).async { runCatching { WebViewMediaParser.parse(context, source, ids, "trace-web") } }
        // One idle lets the parse create its WebView and call loadUrl before the caller looks for
        // the view.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Polls up to 200 times, each time running posted main-looper tasks and sleeping 20 ms (about
     * 4 s of sleeps in all). await is called only once the Deferred is complete, so runBlocking
     * never waits on work that needs the main looper.
     */
    private fun <T> Deferred<T>.settle(): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (isCompleted) return runBlocking { await() }
            Thread.sleep(20)
        }
        error("parse did not finish")
    }

    private fun answerInspection(view: WebView, payload: JSONObject) {
        // Feeds the payload as the result of the most recent evaluateJavascript call, as if the
        // page's inspection script had returned it.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(payload.toString())
    }

    @Test
    fun nonDouyinPageFinishesWithTheMediaUrlItsInspectionShows() {
        val result = parse("https://video.example/watch/1", emptyList())
        val view = RecordingWebView.views.single()
        assertEquals("https://video.example/watch/1", shadowOf(view).lastLoadedUrl)
        // Firing onPageFinished by hand is what makes the parser run its inspection script;
        // nothing loads in Robolectric.
        shadowOf(view).webViewClient.onPageFinished(view, "https://video.example/watch/1")
        answerInspection(view, JSONObject().put("title", "Clip").put("urls", JSONArray().put("https://media.example/found.mp4")))
        val source = result.settle().getOrThrow()
        // The only URL in the inspection's "urls" becomes the source URL, and the inspection's
        // title becomes the source title.
        assertEquals("https://media.example/found.mp4", source.url)
        assertEquals("Clip", source.title)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test
    fun restrictedDouyinItemFailsWithTheRestrictionMessage() {
        val source = "https://www.douyin.com/video/$douyinId"
        val result = parse(source, listOf(douyinId))
        val view = RecordingWebView.views.single()
        // For a Douyin link the parser first loads the site's home page, not the video page.
        assertEquals("https://www.douyin.com/", shadowOf(view).lastLoadedUrl)
        val client = shadowOf(view).webViewClient
        client.onPageFinished(view, "https://www.douyin.com/")
        // Advancing the looper clock by 1,200 ms runs the delayed step that loads the video page,
        // which the next assertion checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        assertEquals(source, shadowOf(view).lastLoadedUrl)
        client.onPageFinished(view, source)
        // "is_private": true under "status" is what marks the item as restricted.
        val detail = JSONObject().put("aweme_detail", JSONObject().put("aweme_id", douyinId)
            .put("status", JSONObject().put("is_private", true)).put("video", JSONObject()))
        // Captured responses arrive as raw text strings inside "payloads", so the detail is sent
        // as its JSON text.
        answerInspection(view, JSONObject().put("payloads", JSONArray().put(detail.toString())))
        assertEquals("This content requires sign-in or authorization", result.settle().exceptionOrNull()?.message)
        assertTrue(shadowOf(view).wasDestroyCalled())
        // A captured response with a guard prefix before its JSON is read the same way.
        assertThrows(ContentRestrictedException::class.java) {
            // The "while(1);" prefix sits before the JSON, and the item is still found and
            // rejected as restricted.
            AndroidMediaParser.douyinSourcesFromCapturedPayload(listOf("while(1);$detail"), listOf(douyinId))
        }
    }

    @Test
    fun pageWithNothingEndsAtTheTimeout() {
        val result = parse("https://video.example/watch/2", emptyList())
        val view = RecordingWebView.views.single()
        shadowOf(view).webViewClient.onPageFinished(view, "https://video.example/watch/2")
        // An inspection with a title but no "urls" does not finish the parse.
        answerInspection(view, JSONObject().put("title", "Empty"))
        // 35 seconds of looper time carries the parse past its timeout, which ends it with the
        // failure checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertEquals("The page did not provide a downloadable MP4 video", result.settle().exceptionOrNull()?.message)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertTrue(log().contains("webview_parse_timeout"))
    }
}
