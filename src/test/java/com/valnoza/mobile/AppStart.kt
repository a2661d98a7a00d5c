package com.valnoza.mobile

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (README): the API stand-in, then MainActivity under
 * Robolectric, optionally with a shared link as ACTION_SEND text. Prints the screen's texts and
 * writes a PNG where the machine can draw one. Run by build/start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    init { TestHost.api }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launchApp(System.getProperty("valnoza.sharedText")?.takeIf { it.isNotBlank() }).use {
            compose.waitForIdle()
            println("=== ValnoZa screen ===")
            compose.screenTexts().forEach { println(it) }
            System.getProperty("valnoza.screenshot")?.takeIf { it.isNotBlank() }?.let { path ->
                runCatching {
                    File(path).outputStream().use {
                        compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    println("Screenshot: $path")
                }.onFailure { println("No screenshot on this machine: ${it.message}") }
            }
        }
    }
}
