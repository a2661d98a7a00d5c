/*
 * Checks the Tasks and Files screens against downloads queued through enqueueDirectDownload into
 * Robolectric's DownloadManager shadow. downloads() queues them and then sets statuses on the
 * shadow requests by id, taking ids to start at 0 in queue order. Each test then launches the app,
 * moves to a tab and reads or taps the Compose texts.
 */
package com.valnoza.mobile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Touching TestHost.api starts the API server and points the app at it before MainActivity is
     * launched.
     */
    init { TestHost.api }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Downloads as the app enqueues them; the first [done] are set successful, the next [failed] failed. */
    private fun downloads(count: Int, done: Int = 0, failed: Int = 0) {
        // The index goes into the media URL, title and page, so the file names video_0.mp4,
        // video_1.mp4 and so on follow the queue order.
        repeat(count) {
            enqueueDirectDownload(context, "https://media.example/v$it.mp4", "video $it", "https://video.example/p$it", "720P", "https://video.example/p$it", null)
        }
        // Ids 0 to done-1 are marked successful and the failed ones follow. For example,
        // downloads(23, 1, 1) gives id 0 complete, id 1 failed and ids 2 to 22 still queued.
        repeat(done) { downloadRequest(it.toLong()).status = DownloadManager.STATUS_SUCCESSFUL }
        repeat(failed) {
            downloadRequest((done + it).toLong()).status = DownloadManager.STATUS_FAILED
        }
    }

    private fun tab(label: String) {
        // The first match is tapped, since the same label can show up again elsewhere on the
        // screen.
        compose.onAllNodesWithText(label)[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun tasksListNewestFirstWithStatusFiltersAndPaging() {
        // With 23 tasks the first page shows 20; the rest come after "Load more tasks".
        downloads(23, done = 1, failed = 1)
        launchApp().use {
            tab("Tasks")
            val texts = compose.screenTexts()
            // Newest first: the last one queued (22) is listed before 21.
            assertTrue(texts.indexOf("video_22.mp4") < texts.indexOf("video_21.mp4"))
            assertTrue("Queued" in texts && "Resolution 720P" in texts && "https://video.example/p22" in texts)
            // The button shows the shown count over the total, here 20 of 23.
            compose.scrollTo("Load more tasks (20 / 23)")
            compose.onNodeWithText("Load more tasks (20 / 23)").performClick()
            compose.scrollTo("video_0.mp4")
            compose.waitForText("video_0.mp4")
            compose.scrollTo("Failed 1")
            compose.onNodeWithText("Failed 1").performClick()
            compose.waitForIdle()
            val failed = compose.screenTexts()
            // Under the Failed filter only video_1 (id 1) is listed, not the completed video_0.
            assertTrue(failed.toString(), "Download error 0" in failed && "video_1.mp4" in failed && "video_0.mp4" !in failed)
            // The Complete filter lists video_0, the only successful download.
            compose.onNodeWithText("Complete 1").performClick()
            compose.waitForText("video_0.mp4")
        }
    }

    @Test
    fun openingAFinishedDownloadViewsItsFileAndAnUnfinishedOneSaysItCannot() {
        downloads(2, done = 1)
        launchApp().use {
            tab("Tasks")
            // onNodeWithText needs a single match, so only the finished task shows "Open"; it
            // starts a view intent with a video type.
            compose.onNodeWithText("Open").performClick()
            val opened = shadowOf(context as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("video/*", opened.type)
            // Id 1 is still queued, so opening it only shows a toast.
            openDownload(context, 1)
            assertEquals("This video file cannot be opened right now.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun deleteAsksFirstThenRemovesTheTask() {
        downloads(1)
        launchApp().use {
            tab("Tasks")
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("Delete this download task?")
            compose.onNodeWithText("Cancel").performClick()
            compose.waitForIdle()
            assertTrue("video_0.mp4" in compose.screenTexts())
            compose.onNodeWithText("Delete").performClick()
            // Index 1 is the dialog's confirm button; index 0 is the row's own Delete.
            compose.onAllNodesWithText("Delete")[1].performClick()
            compose.waitForText("Download task deleted")
            // The task is gone from DownloadManager as well as from the list.
            assertEquals(emptyList<Long>(), downloadIds(context))
            assertTrue("No matching tasks" in compose.screenTexts())
        }
    }

    @Test
    fun filesListsOnlyFinishedDownloads() {
        launchApp().use {
            tab("Files")
            // With nothing queued, the Files tab shows its empty state.
            compose.waitForText("No downloaded files yet")
        }
        downloads(2, done = 1)
        launchApp().use {
            tab("Files")
            val texts = compose.screenTexts()
            assertTrue(texts.toString(), "Save location" in texts && "video_0.mp4" in texts)
            // The queued video_1 is left out, since Files lists only finished downloads.
            assertFalse("video_1.mp4" in texts)
        }
    }
}
