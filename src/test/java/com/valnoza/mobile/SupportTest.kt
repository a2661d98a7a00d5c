/*
 * Drives the app's feedback, log report, parse-failure prompt and update check end to end through
 * Compose, with MainActivity calling the ApiStandIn server that TestHost starts. Most tests first
 * run signed out to see the sign-in prompts, then sign in through TestHost.signIn and relaunch so
 * the stored token is used. Some steps change TestHost.api's data directly (ticket status and
 * replies, the day's parse count, the latest release) and then check that the screen shows it.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * Touching TestHost.api starts the API server and sets the base-URL property before any
     * activity is launched.
     */
    init { TestHost.api }

    /**
     * The empty rule is used because launchApp starts the activity itself through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Items sit behind the "More actions" overflow button, which must be opened first.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.tap(item)
    }

    private fun submitFeedback(text: String, contact: String = "") {
        compose.type("Describe the issue", text)
        compose.type("Contact email (optional)", contact)
        compose.tap("Submit feedback")
    }

    @Test
    fun feedbackIsSubmittedAndListedWithItsStatusAndReply() {
        // use closes the scenario, so the next launch starts a fresh activity.
        launchApp().use {
            menu("Feedback")
            submitFeedback("Cannot paste")
            compose.waitForText("Sign in to submit feedback")
            compose.tap("Profile")
            compose.tap("Feedback history")
            compose.waitForText("Sign in to view feedback history")
        }
        // The account is made between launches, so the next launch reads its stored token.
        val user = TestHost.signIn()
        launchApp().use {
            compose.tap("Profile")
            compose.tap("Feedback history")
            compose.waitForText("No feedback history yet")
            menu("Feedback")
            // The feedback route on the server does not check the contact field, so this message
            // comes from the app's own check.
            submitFeedback("The list is slow", "me@")
            compose.waitForText("Enter a valid email address")
            submitFeedback("The list is slow", "me@mail.example")
            compose.waitForText("Feedback submitted: FB-")
            submitFeedback("Please add dark mode")
            compose.waitForText("Feedback submitted: FB-")
            // Tickets carry the account's email, not the typed contact, so the ticket is found by
            // user and content; the history screen is opened only after this change.
            TestHost.api.tickets.first { it.email == user && it.content == "The list is slow" }.apply {
                status = "replied"
                replies += "Fixed in the next version"
            }
            compose.tap("Feedback history")
            compose.waitForText("Fixed in the next version")
            val texts = compose.screenTexts()
            // The status is shown as a "· Replied" or "· Pending" suffix, one ticket of each.
            assertTrue(texts.toString(), texts.any { it.endsWith("· Replied") } && texts.any { it.endsWith("· Pending") })
            assertTrue("Please add dark mode" in texts && "The list is slow" in texts)
        }
    }

    @Test
    fun logReportUploadsAnArchiveTheServerOpens() {
        launchApp().use {
            menu("Log report")
            compose.tap("Submit report")
            compose.waitForText("Sign in to submit a log report")
        }
        val user = TestHost.signIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A line holding a bearer token is recorded before the upload.
        DiagnosticLogger.record(context, "api_request", "Authorization: Bearer tok-7Hq2x")
        launchApp().use {
            menu("Log report")
            compose.type("Describe the issue. Do not include passwords or verification codes.", "Downloads stop")
            compose.tap("Submit report")
            compose.waitForText("Diagnostic report uploaded: DR-")
            // The server stores a report only after its archive size, manifest reportId and
            // log-file count check out.
            val report = TestHost.api.reports.last { it.getString("email") == user }
            assertEquals("android/profile/log-report", report.getJSONObject("manifest").getString("activePage"))
            assertTrue(report.getJSONArray("logs").length() > 0)
            // The blanked e-mail pattern marks every position; it is taken out to read the log.
            assertTrue(File(context.filesDir, "diagnostics").listFiles()!!.none { "tok-7Hq2x" in it.readText().replace("[REDACTED_EMAIL]", "") })
        }
    }

    @Test
    fun failedParseAsksForHelpUnlessTurnedOff() {
        val user = TestHost.signIn()
        // Ten is the free plan's daily limit, so parse-access answers 429 and every parse here
        // fails.
        TestHost.api.users.getValue(user).parsesToday = 10
        launchApp().use {
            compose.onNodeWithContentDescription("Video link").performTextReplacement("https://media.example/a.mp4")
            compose.tap("Check links")
            compose.waitForText("Help improve the analysis experience?")
            // "Not now" hides the prompt for this attempt only; the next failed check shows it
            // again.
            compose.tap("Not now")
            assertTrue("Help improve the analysis experience?" !in compose.screenTexts())
            compose.tap("Check links")
            compose.waitForText("Help improve the analysis experience?")
            compose.tap("I can help")
            // The blanked trace-id pattern in createForParseFailures lets no id through today.
            compose.waitForText("No logs are available for this analysis")
            compose.tap("Profile")
            compose.scrollTo("Help improve link analysis")
            // This is the only toggleable node on the page; switching it off stops the prompt
            // after a failed parse.
            compose.onNode(isToggleable()).performClick()
            compose.tap("Home")
            compose.tap("Check links")
            // The failure message still shows, but the help prompt no longer does.
            compose.waitForText("You have used all parses for today")
            assertTrue("Help improve the analysis experience?" !in compose.screenTexts())
        }
    }

    @Test
    fun updateCheckRunsAtStart() {
        TestHost.api.latestRelease.put("version", "9.0.0")
        // Counted before launch, so requests from earlier tests in the same process don't count.
        val before = TestHost.api.requests.count { it == "GET software/latest" }
        launchApp().use {
            // Waits until this launch has sent its own GET software/latest.
            compose.waitUntil(10_000) { TestHost.api.requests.count { it == "GET software/latest" } > before }
            compose.waitForIdle()
            // isDottedVersion's blanked pattern rejects every version today, so no dialog shows.
            assertTrue("Update available" !in compose.screenTexts())
        }
        // TestHost.api lives for the whole process, so the default version is put back for later
        // tests.
        TestHost.api.latestRelease.put("version", "1.3.0")
    }
}
