/*
 * Runnable that, while the shared finished flag is still false, marks the target page as loaded
 * and loads source into the given WebView.
 */
package com.valnoza.mobile

import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

internal class PageFinishedRunnable(
    private val finished: AtomicBoolean,
    private val targetPageLoaded: AtomicBoolean,
    private val view: WebView,
    private val source: String
) : Runnable {
    override fun run() {
        if (!finished.get()) {
            targetPageLoaded.set(true)
            view.loadUrl(source)
        }
    }
}
