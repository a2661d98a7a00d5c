package com.valnoza.mobile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowDownloadManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.valnoza.stub.ApiStandIn
import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking

/**
 * The Robolectric host set-up shared by the tests and the start command: one API stand-in on
 * 127.0.0.1 that the app is pointed at, and the PATCH method that Android's HttpURLConnection
 * accepts and the JVM's refuses.
 */
object TestHost {
    val api: ApiStandIn = ApiStandIn.start().also {
        System.setProperty("valnoza.apiBaseUrl", it.baseUrl)
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    private var counter = 0

    /** A verified account made through the app's ApiClient; its token is stored as the app stores it. */
    fun signIn(paid: Boolean = false, verified: Boolean = true): String {
        val email = "user${System.nanoTime()}-${counter++}@mail.example"
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tokens = SecureTokenStore(context)
        val client = ApiClient({ tokens.read() }, getInstallId(context))
        runBlocking {
            tokens.write(client.register(email, "secret123").first)
            if (verified) {
                client.sendActivationCode()
                client.verifyEmail(api.lastCode(email)!!)
            }
        }
        if (paid) api.users.getValue(email).plan = ApiStandIn.Plan("专业版", "pro", null, "1080P", true, "2099-01-01T00:00:00Z")
        return email
    }
}

/** Every text on the screen, in drawing order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return texts
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    runCatching {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }.onFailure { throw AssertionError("'$text' not shown; the screen shows ${screenTexts()}", it) }
}

/** Starts MainActivity as the launcher does, or with a shared text as ACTION_SEND does. */
fun launchApp(shared: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (shared != null) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
    return ActivityScenario.launch(intent)
}

fun downloadRequest(id: Long): ShadowDownloadManager.ShadowRequest {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java)
    return Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(id))
}

/** Scrolls the page's list until the text is composed. */
fun ComposeTestRule.scrollTo(text: String) {
    onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))
}

fun ComposeTestRule.type(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

fun ComposeTestRule.tap(text: String) {
    onAllNodesWithText(text)[0].performClick()
    waitForIdle()
}
