/*
 * Runs the bundled Python module "generic_ytdlp" on a pasted source and turns its JSON reply into
 * a DownloadSource. parse starts the embedded Python runtime if needed, calls inspect on the IO
 * dispatcher, logs the reply status, then filters and ranks the returned formats into at most 12
 * variants. The highest one becomes the selected URL. A "split_only" status surfaces as
 * UnsupportedGenericFormatException. A missing or non-"ok" status, no usable format, or any other
 * exception yields null.
 */
package com.valnoza.mobile

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GenericYtDlpParser {
    suspend fun parse(context: Context, source: String, traceId: String): DownloadSource? = withContext(Dispatchers.IO) {
        try {
            ensurePythonStarted(context)
            val response = Python.getInstance().getModule("generic_ytdlp").callAttr("inspect", source).toString()
            val payload = JSONObject(response)
            val status = payload.optString("status", "missing")
            DiagnosticLogger.record(
                context = context,
                event = "ytdlp_extract_response",
                detail = "status=$status, formats=${payload.optJSONArray("formats")?.length() ?: 0}",
                traceId = traceId,
            )
            // This is thrown inside the try, but the first catch rethrows it, so only this case
            // reaches the caller as an exception.
            if (status == "split_only") throw UnsupportedGenericFormatException()
            if (status != "ok") return@withContext null
            val formats = payload.optJSONArray("formats") ?: return@withContext null
            val candidates = mutableListOf<Pair<Int, MediaVariant>>()
            val seen = mutableSetOf<String>()
            val heights = mutableSetOf<Int>()
            for (i in 0 until formats.length()) {
                val format = formats.optJSONObject(i) ?: continue
                val url = format.optString("url")
                // Skips URLs that AndroidMediaParser rejects, and any URL already taken from an
                // earlier format.
                if (!AndroidMediaParser.isSafeMediaUrl(url) || !seen.add(url)) continue
                val width = format.optInt("width").coerceAtLeast(0)
                val height = format.optInt("height").coerceAtLeast(0)
                // Only the first format for each known height is kept. Formats with height 0
                // (unknown) are never deduplicated this way.
                if (height > 0 && !heights.add(height)) continue
                candidates.add(height to MediaVariant(url, AndroidMediaParser.qualityFromDimensions(width, height)))
            }
            // The sort is stable, so ties keep their JSON order. For example, heights 720, 1080
            // and 0 become 1080, 720, 0.
            val variants = candidates.sortedByDescending { it.first }.take(12).map { it.second }
            val selected = variants.firstOrNull() ?: return@withContext null
            DownloadSource(
                url = selected.url,
                title = payload.optString("title").ifBlank { "媒体视频" },
                quality = selected.quality,
                pageUrl = source,
                variants = variants,
            )
        } catch (error: UnsupportedGenericFormatException) {
            // This catch must stay ahead of the generic Exception catch, or the unsupported-format
            // signal would be logged and turned into null.
            throw error
        } catch (error: Exception) {
            DiagnosticLogger.record(
                context = context,
                event = "ytdlp_extraction_failed",
                detail = "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                traceId = traceId,
            )
            AndroidMediaParser.debug("yt-dlp extraction failed type=${error.javaClass.simpleName}")
            null
        }
    }

    /**
     * Synchronized so that concurrent parse calls perform the isStarted check and start as one
     * step. The application context keeps the runtime from holding an Activity.
     */
    @Synchronized
    internal fun ensurePythonStarted(context: Context) {
        if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
    }
}

class UnsupportedGenericFormatException :
    IllegalArgumentException(AppText.of("此平台仅提供分离音视频或流媒体格式，当前版本暂不支持下载"))
