/*
 * Exercises the Home tab under Robolectric: the start screen, shared and pasted links, link
 * checking for single and batch input, and the error messages from validation, sign-in and plan
 * limits. The parse helper types into the single or batch field and presses Check links. The
 * download tests then add the ready items and inspect the requests handed to downloads through
 * downloadRequest. Each launch is wrapped in use, and tests that need an account call
 * TestHost.signIn before launching.
 */
package com.valnoza.mobile

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Reads TestHost.api as each instance is built, before the rule and any launch.
     */
    init { TestHost.api }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * In batch mode the Batch download toggle is pressed first, so the batch field, found by its
     * content description, exists; the input replaces any text already in the field.
     */
    private fun parse(input: String, batch: Boolean = false) {
        if (batch) compose.onNodeWithText("Batch download").performClick()
        compose.onNodeWithContentDescription(if (batch) "Batch links" else "Video link").performTextReplacement(input)
        compose.onNodeWithText("Check links").performClick()
    }

    @Test
    fun startShowsHomeWithItsBottomBarAndOverview() {
        launchApp().use {
            compose.waitForIdle()
            val texts = compose.screenTexts()
            listOf("Home", "Tasks", "Files", "Profile", "Supports videos from 100+ platforms", "Download overview",
                "All tasks", "Recent tasks", "No download tasks yet").forEach { assertTrue(it, it in texts) }
        }
    }

    @Test
    fun sharedTextLandsInTheLinkField() {
        // The text passed to launchApp must appear unchanged in the link field, including the
        // words around the URL.
        launchApp("Look https://media.example/a.mp4").use {
            compose.waitForIdle()
            assertTrue("Look https://media.example/a.mp4" in compose.screenTexts())
        }
    }

    @Test
    fun pasteFillsTheFieldOrSaysTheClipboardHasNoLink() {
        launchApp().use {
            val clipboard = context.getSystemService(ClipboardManager::class.java)!!
            clipboard.setPrimaryClip(ClipData.newPlainText("x", "no link here"))
            compose.onNodeWithContentDescription("Paste from clipboard").performClick()
            compose.waitForText("No link in the clipboard")
            // The clip ends with a full-width period; the assertion expects the field to show the
            // bare URL without it.
            clipboard.setPrimaryClip(ClipData.newPlainText("x", "see https://media.example/b.mp4。"))
            compose.onNodeWithContentDescription("Paste from clipboard").performClick()
            compose.waitForText("Pasted clipboard content")
            assertTrue("https://media.example/b.mp4" in compose.screenTexts())
        }
    }

    @Test
    fun singleDirectLinkBecomesADownloadListedOnTasks() {
        TestHost.signIn()
        launchApp().use {
            parse("https://media.example/clip.mp4")
            compose.waitForText("Add ready items (1)")
            compose.onNodeWithText("Add ready items (1)").performClick()
            compose.waitForText("Added 1 downloads")
            // The request's title is the link's last path segment, clip.mp4.
            val request = downloadRequest(0)
            assertEquals("https://media.example/clip.mp4", request.uri.toString())
            assertEquals("clip.mp4", request.title.toString())
            val texts = compose.screenTexts()
            assertTrue(texts.toString(), "Downloads" in texts && "clip.mp4" in texts && "Queued" in texts)
        }
    }

    @Test
    fun paidBatchAddsEachLinkOnceAndTheOverviewCountsThem() {
        TestHost.signIn(paid = true)
        launchApp().use {
            // Three lines hold two distinct links because the first is repeated, so two items are
            // ready and two downloads are added.
            parse("https://media.example/one.mp4\nhttps://cdn.media.example/v/two.webm\nhttps://media.example/one.mp4", batch = true)
            compose.waitForText("Add ready items (2)")
            compose.onNodeWithText("Add ready items (2)").performClick()
            compose.waitForText("Added 2 downloads")
            assertEquals("two.webm", downloadRequest(1).title.toString())
            compose.onNodeWithText("Home").performClick()
            compose.waitForIdle()
            val texts = compose.screenTexts()
            // On Home, the overview's count is the text just before the All tasks label, here 2.
            assertEquals("2", texts[texts.indexOf("All tasks") - 1])
        }
    }

    @Test
    fun mistakesTheCodeChecksShowTheirMessages() {
        launchApp().use {
            // Blank input fails validation before any sign-in check.
            parse("   ")
            compose.waitForText("Paste a valid video page or public video file link")
            parse("https://media.example/a.mp4")
            compose.waitForText("Sign in to parse videos")
            // Twenty-one links exceed the limit of twenty per batch.
            parse((1..21).joinToString("\n") { "https://media.example/$it.mp4" }, batch = true)
            compose.waitForText("Up to 20 links per batch")
        }
        // After signing in, a second launch reaches the plan check, which refuses a two-link batch
        // on the default plan.
        TestHost.signIn()
        launchApp().use {
            // Waits up to 10 s for any text and then half a second more before parsing.
            compose.waitUntil(10_000) { compose.screenTexts().isNotEmpty() }
            Thread.sleep(500)
            parse("https://media.example/a.mp4\nhttps://media.example/b.mp4", batch = true)
            compose.waitForText("Your current plan does not support batch analysis")
        }
    }

    @Test
    fun pageLinkGoesThroughParseAccessAndTheParserToItsMessage() {
        TestHost.signIn()
        // Counts the parse-complete requests before the run, so the final check only counts
        // requests made during it.
        val before = TestHost.api.requests.count { it == "POST user/parse-complete" }
        launchApp().use {
            parse("https://www.douyin.com/video/7301234567890123456")
            // Robolectric's WebView loads nothing, so the session ends at its 35 s limit.
            repeat(120) {
                if (compose.screenTexts().contains("The page did not provide a downloadable MP4 video")) return@repeat
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(25)
            }
            compose.waitForText("The page did not provide a downloadable MP4 video")
            // The parser's failure must still report completion to the API at least once.
            assertTrue(TestHost.api.requests.count { it == "POST user/parse-complete" } > before)
        }
    }
}
