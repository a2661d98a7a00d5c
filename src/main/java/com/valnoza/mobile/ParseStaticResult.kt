/*
 * Runs the static parser and turns ordinary failures into a logged null result. A
 * ContentRestrictedException is logged under its own event and rethrown, so callers still see the
 * restriction. Any other Exception is logged with the trace id, written to the debug log and
 * converted to null.
 */
package com.valnoza.mobile

import android.content.Context

internal fun parseStaticResult(
    normalizedSource: String,
    context: Context,
    traceId: String,
): DownloadSource? {
    return try {
        AndroidMediaParser.parseStatic(normalizedSource)
    } catch (restricted: ContentRestrictedException) {
        DiagnosticLogger.record(
            context,
            "static_parser_restricted",
            "error=${restricted.javaClass.simpleName}: ${restricted.message.orEmpty()}",
            traceId,
        )
        throw restricted
    } catch (error: Exception) {
        DiagnosticLogger.record(
            context,
            "static_parser_failed",
            "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
            traceId,
        )
        AndroidMediaParser.debug("static failed type=${error.javaClass.simpleName}")
        null
    }
}
