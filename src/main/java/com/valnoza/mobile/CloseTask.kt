/*
 * Runnable that passes its four captured values to closeParser when run; CloseErrorHandler posts
 * it so that call happens on the handler's thread.
 */
package com.valnoza.mobile

import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal class CloseTask(
    private val closed: AtomicBoolean,
    private val handler: Handler,
    private val parserScope: CoroutineScope,
    private val webView: WebView,
) : Runnable {
    override fun run() {
        closeParser(
            closed,
            handler,
            parserScope,
            webView,
        )
    }
}
