/*
 * Entry Activity. It draws edge to edge, creates the SecureTokenStore, captures text shared into
 * the app, and hands all three to the ValnoZaApp composable inside a MaterialTheme built from the
 * app's own colour constants. The shared text is read once in onCreate from the launching intent.
 */
package com.valnoza.mobile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, so it must not be read before that runs.
     */
    private lateinit var tokens: SecureTokenStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar is fully transparent and the navigation bar is solid white, both in light
        // style, so the system icons are dark over light content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        // Must be set before setContent, since ValnoZaApp receives it.
        tokens = SecureTokenStore(this)
        // Only an ACTION_SEND intent supplies text. A missing extra, or any other action, gives an
        // empty string rather than null.
        val sharedText = if (intent?.action == Intent.ACTION_SEND)
            intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        else ""
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Blue,
                    onPrimary = Paper,
                    background = CanvasColor,
                    onBackground = Ink,
                    surface = Paper,
                    onSurface = Ink,
                    surfaceVariant = BlueSoft,
                    onSurfaceVariant = Muted,
                    outline = Line,
                ),
            ) {
                ValnoZaApp(this, tokens, sharedText)
            }
        }
    }

}
