/*
 * Turns a completion callback into a CloseTask posted on the handler, so closeParser runs on that
 * handler's thread rather than on the caller's.
 */
package com.valnoza.mobile

import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal class CloseErrorHandler(
    private val handler: Handler,
    private val closed: AtomicBoolean,
    private val parserScope: CoroutineScope,
    private val webView: WebView,
) : (Throwable?) -> Unit {
    /**
     * The error is ignored: null and non-null errors both post the same close task.
     */
    override fun invoke(error: Throwable?) {
        handler.post(
            CloseTask(
                closed = closed,
                handler = handler,
                parserScope = parserScope,
                webView = webView,
            ),
        )
    }
}
