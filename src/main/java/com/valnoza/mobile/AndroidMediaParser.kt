/*
 * Turns shared text or a link into a DownloadSource: a download URL, a title, a quality label and
 * the available quality variants. parse resolves the text to a link on Dispatchers.IO, then tries
 * parseStaticResult, then GenericYtDlpParser, and finally WebViewMediaParser, logging each stage
 * under the caller's trace id. When DouyinLink finds video ids in the resolved text, the first two
 * stages are skipped and the WebView session is used straight away. The static parsers fetch pages
 * and JSON APIs through request, which follows redirects one hop at a time so that publicUri
 * checks every host before it is contacted. Candidate URLs also pass isSafeMediaUrl and are ranked
 * by a label taken from gear names or pixel sizes; diagnosedPayloads is the only mutable state
 * kept across calls.
 */
package com.valnoza.mobile

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object AndroidMediaParser {
    private const val TAG = "ValnoZaParse"
    /**
     * Desktop-class mobile browser identity, sent on every HTTP connection this object opens.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/130.0.0.0 Mobile Safari/537.36"
    /**
     * Hash codes of captured payloads that have already produced a shape debug line. Entries are
     * only ever added, so the set grows with each new hash for the life of the process. Two
     * different payloads with equal hashCode share one entry, so only the first of them is logged.
     */
    private val diagnosedPayloads = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Runs the parser chain and returns the first non-null result. It throws when link resolution
     * or the final WebView stage throws. The elapsed time in the finish log is measured from
     * startedAt.
     */
    suspend fun parse(
        context: Context,
        source: String,
        traceId: String
    ): DownloadSource {
        val startedAt = System.currentTimeMillis()
        // When MediaPageLink.fromText finds no link in the text, the raw text is passed on
        // unchanged and resolution has to cope with it.
        val mediaSource = MediaPageLink.fromText(source) ?: source
        DiagnosticLogger.record(context, "parser_started", "source=$mediaSource", traceId)
        // Resolution is moved to Dispatchers.IO. A failure is logged with its class name and
        // message and then rethrown unchanged, so callers see the original exception type.
        val normalized = try {
            withContext(Dispatchers.IO) { resolveNormalizedSource(context, mediaSource, traceId) }
        } catch (error: Exception) {
            DiagnosticLogger.record(
                context,
                "share_link_resolution_failed",
                "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                traceId
            )
            throw error
        }
        DiagnosticLogger.record(context, "share_link_resolved", "source=$normalized", traceId)
        // These ids choose the route. Any id at all means the static and generic parsers are both
        // skipped and WebViewMediaParser receives the ids as the items it must find.
        val capturedAwemeIds = DouyinLink.videoIdsFromText(normalized)
        // Falls back to the resolved text when DouyinLink.fromText returns null. The result drives
        // both the referer host check and the WebView stage.
        val canonical = DouyinLink.fromText(normalized) ?: normalized
        debug("start ids=${capturedAwemeIds.size} browserSession=${capturedAwemeIds.isNotEmpty()}")
        if (capturedAwemeIds.isEmpty()) {
            DiagnosticLogger.record(context, "static_parser_started", "source=$normalized", traceId)
        } else {
            DiagnosticLogger.record(
                context,
                "static_parser_skipped",
                "reason=douyin_webview_session_required",
                traceId
            )
        }
        // A null here means either that the stage was skipped because ids were found, or that
        // parseStaticResult found nothing. The log below cannot tell these two cases apart.
        val staticSource = if (capturedAwemeIds.isNotEmpty()) null
        else withContext(Dispatchers.IO) { parseStaticResult(normalized, context, traceId) }
        DiagnosticLogger.record(
            context,
            "static_parser_result",
            "success=${staticSource != null}, variants=${staticSource?.variants?.size ?: 0}",
            traceId
        )
        if (capturedAwemeIds.isEmpty()) debug("static result=${staticSource != null}")
        // An unparsable URI or a URI without a host gives a blank host, which matches none of the
        // douyin checks, so the referer falls back to the normalized link.
        val host = runCatching { URI(canonical).host?.lowercase(Locale.ROOT).orEmpty() }.getOrDefault("")
        val refererSource = if (
            host == "douyin.com" || host.endsWith(".douyin.com") ||
            host == "iesdouyin.com" || host.endsWith(".iesdouyin.com")
        ) {
            "https://www.douyin.com/"
        } else {
            normalized
        }
        // The generic parser runs only when no ids were captured and the static stage returned
        // nothing. A null from it lets the chain fall through to the WebView stage.
        val genericSource = if (capturedAwemeIds.isEmpty() && staticSource == null) {
            DiagnosticLogger.record(context, "generic_parser_started", "source=$normalized", traceId)
            GenericYtDlpParser.parse(context, normalized, traceId).also { source ->
                DiagnosticLogger.record(
                    context,
                    "generic_parser_result",
                    "success=${source != null}, variants=${source?.variants?.size ?: 0}",
                    traceId
                )
            }
        } else {
            null
        }
        // The first non-null stage wins. WebViewMediaParser is the last resort; its errors are
        // logged and rethrown, so this function never returns null.
        val resolved = staticSource ?: genericSource ?: run {
            DiagnosticLogger.record(context, "webview_parser_started", "source=$canonical", traceId)
            try {
                WebViewMediaParser.parse(context, canonical, capturedAwemeIds, traceId)
            } catch (error: Exception) {
                DiagnosticLogger.record(
                    context,
                    "webview_parser_failed",
                    "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    traceId
                )
                throw error
            }
        }
        // The log records the chosen media URL, the variant count and the expected duration, or
        // "unknown" when the parser could not read one.
        DiagnosticLogger.record(
            context,
            "parser_finished",
            "success=true, quality=${resolved.quality}, variants=${resolved.variants.size}, " +
                "expected_duration_ms=${resolved.expectedDurationMs ?: "unknown"}, " +
                "media_url=${resolved.url}, elapsed_ms=${System.currentTimeMillis() - startedAt}",
            traceId
        )
        // A referer set by the winning parser is kept. Only a missing one is filled with the
        // host-based value worked out above.
        return resolved.copy(referer = resolved.referer ?: refererSource)
    }

    /**
     * Expands a v.douyin.com short link into a full video URL. Any other host is validated by
     * publicUri and returned as it is. Each hop is a single GET with redirects turned off, so
     * publicUri checks every Location before it is fetched. The search stops at the first hop
     * whose URL already carries a video id; otherwise it stops at the first matching video link in
     * the 2xx body.
     */
    internal fun resolveDouyinShareLink(context: Context, source: String, traceId: String): String {
        val uri = publicUri(source)
        if (uri.host.lowercase(Locale.ROOT) != "v.douyin.com") return uri.toString()
        var current = uri
        // Seven requests at most, numbered 0 to 6. A redirect received on the seventh request
        // throws instead of following the Location.
        for (redirect in 0..6) {
            val connection = URL(current.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000; connection.readTimeout = 18_000
            // Automatic following would reach Location targets without the publicUri check, so
            // redirects are handled by hand below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            try {
                val responseCode = connection.responseCode
                DiagnosticLogger.record(
                    context,
                    "share_link_http_response",
                    "host=${current.host}, status=$responseCode, redirect=${redirect + 1}",
                    traceId
                )
                if (responseCode in setOf(301, 302, 303, 307, 308)) {
                    if (redirect == 6) throw IllegalArgumentException(
                        AppText.of("链接跳转次数过多")
                    )
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalArgumentException(AppText.of(""))
                    current = publicUri(URL(current.toURL(), location).toString())
                    continue
                }
                if (responseCode !in 200..299) throw IllegalArgumentException(
                    AppText.of("")
                )
                // Because redirects are not followed, this is the URL of the current hop. When it
                // already contains a video id, the body is not read at all.
                val resolved = connection.url.toString()
                if (DouyinLink.videoIdsFromText(resolved).isNotEmpty()) return resolved
                val body = connection.inputStream.bufferedReader(StandardCharsets.UTF_8)
                    .use { reader ->
                        val output = StringBuilder()
                        val buffer = CharArray(4096)
                        // Caps the body at 1,000,000 chars. The minOf keeps the last read from
                        // overshooting: with 998,000 chars already buffered, at most 2,000 more
                        // are read.
                        while (output.length < 1_000_000) {
                            val count = reader.read(
                                buffer,
                                0,
                                minOf(buffer.size, 1_000_000 - output.length)
                            )
                            if (count <= 0) break
                            output.append(buffer, 0, count)
                        }
                        output.toString()
                    }
                // Takes the first douyin.com link in the page whose /video/ or /share/video/ path
                // has a 15 to 22 digit id. The match stops at whitespace, quotes or angle
                // brackets.
                val canonical = Regex(
                    "https?://(?:www\\.)?douyin\\.com/(?:video|share/video)/\\d{15,22}[^\\s\"'<>]*",
                    RegexOption.IGNORE_CASE
                ).find(body)?.value
                // The link found in the page is accepted only if DouyinLink also extracts an id
                // from it.
                if (canonical == null || DouyinLink.videoIdsFromText(canonical).isEmpty()) {
                    throw IllegalArgumentException(
                        AppText.of("")
                    )
                }
                return canonical
            } finally {
                // Runs on every exit from the hop, including return, continue and throw, so no
                // connection stays open.
                connection.disconnect()
            }
        }
        return current.toString()
    }

    /**
     * Sends a URL to a site-specific parser by host. The branches are tested from top to bottom
     * and the first match wins; a host that matches no branch goes to the generic page scan with
     * no fallback title. Each suffix test includes a leading dot, so subdomains match but
     * lookalike hosts do not.
     */
    internal fun parseStatic(source: String): DownloadSource? {
        val uri = publicUri(source)
        val host = uri.host.lowercase(Locale.ROOT)
        return when {
            host == "douyin.com" || host.endsWith(".douyin.com") ||
                host == "iesdouyin.com" || host.endsWith(".iesdouyin.com") ->
                parseDouyin(uri)
            host == "bilibili.com" || host.endsWith(".bilibili.com") ||
                host == "" || host.endsWith("") ->
                parseBilibili(uri)
            host == "" || host.endsWith("") ||
                host == "" || host.endsWith("") ||
                host == "" || host.endsWith("") ||
                host == "rednote.com" || host.endsWith(".rednote.com") ->
                parseXiaohongshu(source)
            host == "" || host.endsWith("") -> parseWechat(source)
            host == "" || host == "" || host.endsWith("") -> parseTencent(uri)
            host == "miguvideo.com" || host.endsWith(".miguvideo.com") -> parseMediaPage(source, "")
            host == "kuaishou.com" || host.endsWith(".kuaishou.com") ||
                host.endsWith(".gifshow.com") ->
                parseMediaPage(source, "")
            else -> parseMediaPage(source, null)
        }
    }

    /**
     * Collects candidate video ids from the path and the query, then calls the web detail API for
     * each id until a response contains aweme_detail.
     */
    private fun parseDouyin(uri: URI): DownloadSource {
        // The pattern is anchored to the whole path. For example, /video/7301234567890123456/
        // yields that id, while /video/123 yields nothing because the id is too short.
        val path = Regex("^/(?:video|share/video)/(\\d{15,22})/?$").find(uri.path)?.groupValues?.get(1)
        // Every key and value is URL-decoded; a pair that fails to decode is dropped. toMap keeps
        // the last value when a key repeats.
        val query = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
            val key = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            runCatching { URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8") }.getOrNull()
        }.toMap()
        // distinct means an id that appears in both the path and modal_id is requested only once.
        val ids = listOfNotNull(path, query["modal_id"], query[""]).filter {
            Regex("").matches(it)
        }.distinct()
        if (ids.isEmpty()) throw IllegalArgumentException(AppText.of("链接无效，请粘贴完整的 HTTP/HTTPS 视频链接"))
        var detail: JSONObject? = null
        var lastError: Exception? = null
        // A request or JSON failure is remembered and the next id is tried. A well-formed response
        // without aweme_detail moves on without changing lastError.
        for (id in ids) {
            try {
                val response = JSONObject(
                    request(
                        "https://www.douyin.com/aweme/v1/web/aweme/detail/?aweme_id=$id&device_platform=webapp&aid=6383",
                        "https://www.douyin.com/"
                    )
                )
                val candidate = response.optJSONObject("aweme_detail")
                debug(
                    "static detail present=${candidate != null} rootKeys=${response.length()} " +
                        "video=${candidate?.optJSONObject("video") != null} " +
                        "bitrate=${candidate?.optJSONObject("video")?.optJSONArray("bit_rate")?.length() ?: 0}"
                )
                if (candidate != null) {
                    detail = candidate
                    break
                }
            } catch (error: Exception) {
                lastError = error
            }
        }
        // With no detail found, the last recorded error is thrown, or a generic no-MP4 message
        // when every response parsed but none had details.
        return toDouyinSource(detail ?: throw (lastError
            ?: IllegalArgumentException(AppText.of("页面未返回可下载的 MP4 视频"))))
            .also { debug("static extracted=true quality=${it.quality.ifBlank { "AUTO" }}") }
    }

    /**
     * Searches payloads captured during a page session for items whose id is in expectedAwemeIds.
     * It returns null when no ids are expected or nothing matches. Across all payloads, the
     * matching item with the most variants wins; on a tie the earlier one is kept because the
     * comparison is strict. A ContentRestrictedException from any matching item ends the whole
     * search.
     */
    internal fun douyinSourcesFromCapturedPayload(
        payloads: List<String>,
        expectedAwemeIds: List<String>
    ): DownloadSource? {
        val wanted = expectedAwemeIds.toSet(); if (wanted.isEmpty()) return null
        var best: DownloadSource? = null
        for (payload in payloads) {
            // A payload that cannot be read as a JSON object or array is skipped.
            val root = parseCapturedJson(payload) ?: continue
            var objectCount = 0; var videos = 0; var mediaFields = 0
            var idFields = 0; var bitrates = 0
            // The seen set compares by identity, not equals, so a node instance that is reached
            // twice is walked only once.
            val stack = ArrayDeque<Any>(); val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            stack += root
            // Breadth-first walk over every nested object and array of the captured payload
            while (stack.isNotEmpty()) {
                val node = stack.removeFirst()
                if (!seen.add(node)) continue
                // Every value from the payload is queued, scalars included, so objectCount counts
                // those values as well as objects and arrays. This counter and the ones below only
                // feed the debug line.
                objectCount++
                if (node is JSONObject) {
                    node.optJSONObject("video")?.let { video ->
                        videos++
                        if (video.has("play_addr") || video.has("play_addr_h264") ||
                            video.has("bit_rate") || video.has("bitRate")
                        ) mediaFields++
                        bitrates += video.optJSONArray("bit_rate")?.length()
                            ?: video.optJSONArray("bitRate")?.length() ?: 0
                    }
                    if (node.has("aweme_id") || node.has("awemeId")) idFields++
                    val detail = node.optJSONObject("aweme_detail")
                        ?: node.optJSONObject("awemeDetail") ?: node
                    if (detail.optJSONObject("video") != null) {
                        val id = detail.optString("aweme_id").ifBlank { detail.optString("awemeId") }
                        if (id in wanted) {
                            // Restriction errors are rethrown so that the caller reports the
                            // restriction. Any other failure, such as having no safe URL, just
                            // drops this candidate.
                            val candidate = try {
                                toDouyinSource(detail)
                            } catch (error: ContentRestrictedException) {
                                throw error
                            } catch (error: Exception) {
                                null
                            }
                            if (candidate != null &&
                                (best == null || candidate.variants.size > best.variants.size)
                            ) best = candidate
                        }
                    }
                    // Children are queued whether or not this node matched, so matches nested
                    // inside a matching object are still found.
                    node.keys().forEach { key -> node.opt(key)?.let(stack::add) }
                } else if (node is JSONArray) {
                    for (index in 0 until node.length()) node.opt(index)?.let(stack::add)
                }
            }
            // add returns false for a hash that is already stored, which limits the shape line to
            // one per distinct payload hash.
            if (diagnosedPayloads.add(payload.hashCode())) {
                debug(
                    "capture shape chars=${payload.length} objects=$objectCount videos=$videos " +
                        "mediaFields=$mediaFields awemeIds=$idFields bitrates=$bitrates"
                )
            }
        }
        return best
    }

    /**
     * First tries the whole payload as a JSON object or array. The return inside the inline
     * runCatching lambda leaves parseCapturedJson directly. Otherwise it parses the span from the
     * first '{' to the last '}'; for example, cb({"a":1}); becomes {"a":1}. It returns null when
     * that span is missing or does not parse.
     */
    private fun parseCapturedJson(payload: String): Any? {
        runCatching { JSONTokener(payload).nextValue().takeIf { it is JSONObject || it is JSONArray }?.let { return it } }
        val objectStart = payload.indexOf('{')
        val objectEnd = payload.lastIndexOf('}')
        if (objectStart < 0 || objectEnd <= objectStart) return null
        return runCatching {
            JSONTokener(payload.substring(objectStart, objectEnd + 1)).nextValue()
        }.getOrNull()
    }

    /**
     * Turns an aweme detail object into a DownloadSource. A restricted item throws before any URL
     * is read. Next, each bit_rate entry is scored, and the highest-scoring URL for each quality
     * label becomes a variant; the play_addr fields are used only when no entry yields a safe URL.
     */
    private fun toDouyinSource(root: JSONObject): DownloadSource {
        val status = root.optJSONObject("status")
        val videoControl = root.optJSONObject("video_control")
        val isPrivate = status?.optBoolean("is_private", false) == true
        val privateStatus = status?.optInt("private_status", 0) ?: 0
        val allowPlay = status?.optBoolean("allow_play", true) ?: true
        val allowPlayPresent = status?.has("allow_play") == true
        val allowDownloadPresent = videoControl?.has("allow_download") == true
        val allowDownload = videoControl?.optBoolean("allow_download", true) ?: true
        val downloadCode = videoControl?.optInt("allow_download", 1) ?: 1
        // Restriction is decided by the private flag, a non-zero private_status, an allow_play
        // that is present and false, or the combined allow_download test. Flags that are absent
        // count as permissive.
        if (
            isPrivate ||
            privateStatus != 0 ||
            allowPlayPresent && !allowPlay ||
            allowDownloadPresent && !allowDownload && downloadCode != 1
        ) {
            debug(
                "content restriction private=$isPrivate " +
                    "privateStatus=$privateStatus " +
                    "allowPlayPresent=$allowPlayPresent " +
                    "allowPlay=$allowPlay " +
                    "allowDownloadPresent=$allowDownloadPresent " +
                    "allowDownload=$allowDownload " +
                    "code=$downloadCode"
            )
            throw ContentRestrictedException(AppText.of("该内容需要登录或授权，无法解析"))
        }
        val video = root.optJSONObject("video") ?: JSONObject()
        val width = video.optInt("width")
        val height = video.optInt("height")
        // A zero or negative duration becomes null, which is reported as unknown expected
        // duration.
        val duration = video.optLong("duration").takeIf { it > 0 }
        data class Entry(val url: String, val quality: String, val score: Long)
        val entries = mutableListOf<Entry>()
        val bitRates = video.optJSONArray("bit_rate") ?: video.optJSONArray("bitRate")
        bitRates?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val playAddress = item.optJSONObject("play_addr") ?: item.optJSONObject("playAddr")
                // The width falls back in order: the entry's own width, then its play address
                // width, then the video-level width. The height below follows the same chain.
                val itemWidth = item.optInt("width").takeIf { it > 0 }
                    ?: item.optInt("").takeIf { it > 0 }
                    ?: playAddress?.optInt("width")?.takeIf { it > 0 } ?: width
                val itemHeight = item.optInt("height").takeIf { it > 0 }
                    ?: item.optInt("").takeIf { it > 0 }
                    ?: playAddress?.optInt("height")?.takeIf { it > 0 } ?: height
                // Takes the first non-blank value among the name keys, in the order listed. When
                // all of them are blank, the quality comes from the dimensions.
                val gearName = sequenceOf("gear_name", "gearName", "definition", "quality", "resolution")
                    .map(JsonOptStringFunction(item)).firstOrNull { it.isNotBlank() }.orEmpty()
                val quality = qualityFromGear(gearName, itemWidth, itemHeight)
                val isHevc = item.optInt("", item.optInt(""))
                val isByteVc1 = item.optInt("is_bytevc1", item.optInt("isBytevc1"))
                // Streams without HEVC/ByteVC1 encoding are preferred at equal quality
                val codecPreference = if (isHevc == 0 && isByteVc1 == 0) 50_000_000L else 0L
                // The quality rank outweighs everything else, then the codec bonus, then the bit
                // rate while the bit rate stays below 50,000,000. Example: rank 1080 with the
                // bonus and a bit rate of 2,000,000 gives 108,000,000,000 + 50,000,000 + 2,000,000
                // = 108,052,000,000.
                val score = qualityRank(quality) * 100_000_000L + codecPreference +
                    item.optLong("bit_rate", item.optLong("bitRate")).coerceAtLeast(0L)
                // Every safe https URL in the entry's address becomes its own Entry, and all of
                // them carry the same quality and score.
                urlList(playAddress ?: item.opt("play_addr") ?: item.opt("playAddr"))
                    .filter(::isSafeMediaUrl).forEach { url ->
                        entries += Entry(url, quality, score)
                    }
            }
        }
        val fallbackPlay = video.optJSONObject("play_addr_h264") ?: video.optJSONObject("play_addr")
        val actualWidth = width.takeIf { it > 0 } ?: fallbackPlay?.optInt("width")?.takeIf { it > 0 } ?: 0
        val actualHeight = height.takeIf { it > 0 } ?: fallbackPlay?.optInt("height")?.takeIf { it > 0 } ?: 0
        // After the descending sort, distinctBy keeps only the top-scoring URL for each quality
        // label. The list stays ordered from best to worst.
        val variantEntries = entries.sortedByDescending { it.score }
            .distinctBy { it.quality }
            .map { MediaVariant(it.url, it.quality) }
        // The top variant is the result. When there are no variants, the first safe URL from
        // play_addr_h264, then play_addr, is labelled from the video size; when neither holds one,
        // the call throws.
        val best = variantEntries.firstOrNull()?.let { Entry(it.url, it.quality, 0L) }
            ?: run {
                val quality = qualityFromGear("", actualWidth, actualHeight)
                val url = (urlList(video.opt("play_addr_h264")) + urlList(video.opt("play_addr")))
                    .firstOrNull(::isSafeMediaUrl)
                    ?: throw IllegalArgumentException(AppText.of("页面未返回可下载的 MP4 视频"))
                Entry(url, quality, qualityRank(quality) * 100_000_000L)
            }
        return DownloadSource(
            best.url,
            root.optString("desc").ifBlank { "" },
            best.quality,
            variants = variantEntries.ifEmpty { listOf(MediaVariant(best.url, best.quality)) },
            expectedDurationMs = duration
        )
    }

    private fun parseBilibili(uri: URI): DownloadSource {
        val originalUrl = uri.toString()
        val source = if (uri.host.equals("", ignoreCase = true)) resolveBilibiliShortLink(originalUrl) else originalUrl
        return parseBilibiliResolved(source)
    }

    /**
     * Looks up the video metadata by bvid and picks the requested page's cid. It then asks playurl
     * for the default stream and for each accepted quality, and turns the first durl segment of
     * each answer into a variant.
     */
    private fun parseBilibiliResolved(source: String): DownloadSource {
        val uri = publicUri(source)
        val bvid = Regex("").find(uri.path.orEmpty())?.groupValues?.get(1)
            ?: throw IllegalArgumentException(AppText.of("链接无效，请粘贴完整的 HTTP/HTTPS 视频链接"))
        // The query is parsed the same way as in parseDouyin: decoded pairs, undecodable pairs
        // dropped, last duplicate wins.
        val query = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
            val key = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            runCatching { URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8") }.getOrNull()
        }.toMap()
        // Page numbers below 1, and values that are not numbers, both count as page 1.
        val pageNumber = query[""]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val referer = "https://www.bilibili.com/video/$bvid$pageNumber"
        val metadataResponse = JSONObject(
            request("https://api.bilibili.com/x/web-interface/view?bvid=${enc(bvid)}", referer)
        )
        if (metadataResponse.optInt("code") != 0) throw IllegalArgumentException(
            AppText.of("页面未返回可解析的公开媒体信息")
        )
        val metadata = metadataResponse.optJSONObject("data")
            ?: throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
        val pages = metadata.optJSONArray("pages")
        // The page index is clamped to the pages array. For example, page 5 of 3 pages uses index
        // 2. When there is no pages array, the metadata object itself is used.
        val page = pages?.optJSONObject((pageNumber - 1).coerceIn(0, (pages.length() - 1).coerceAtLeast(0)))
            ?: metadata
        val cid = page.optLong("").takeIf { it > 0 }
            ?: throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
        val title = metadata.optString("title").ifBlank { AppText.of("") } +
            if (pages != null && pages.length() > 1) "${(pageNumber - 1).coerceIn(0, pages.length() - 1) + 1}" else ""
        // With a null quality, this is the required default request: its network, JSON or code
        // errors throw. With a specific quality, any failure returns null so that quality is
        // simply skipped.
        fun playUrl(quality: Int?): JSONObject? {
            val values = mutableMapOf(
                "avid" to metadata.optLong("").toString(),
                "" to cid.toString()
            )
            values[""] = (quality ?: 127).toString()
            values["fnval"] = "0"
            values["fourk"] = "1"
            val response = if (quality == null) JSONObject(
                request("https://api.bilibili.com/x/player/playurl?${query(values)}", referer)
            ) else runCatching {
                JSONObject(request("https://api.bilibili.com/x/player/playurl?${query(values)}", referer))
            }.getOrNull() ?: return null
            if (response.optInt("code") != 0) {
                if (quality == null) throw IllegalArgumentException(response.optString("message").ifBlank {
                    AppText.of("页面未返回可解析的公开媒体信息")
                })
                return null
            }
            return response.optJSONObject("data")
        }
        // A default answer without a data object becomes an empty object, which yields no
        // qualities and therefore the no-MP4 error below.
        val defaultData = playUrl(null) ?: JSONObject()
        // The accepted quality ids are deduplicated in the server's order. When that list is
        // missing, only the reported default quality is tried.
        val qualities = defaultData.optJSONArray("accept_quality")?.let { array ->
            (0 until array.length()).map(array::optInt).distinct()
        } ?: listOf(defaultData.optInt("quality"))
        fun label(value: Int, data: JSONObject): String {
            return when (value) {
                126 -> AppText.of("")
                127 -> ""
                125 -> ""
                120 -> ""
                116 -> ""
                112 -> ""
                80 -> ""
                74 -> ""
                64 -> ""
                32 -> ""
                16 -> ""
                else -> data.optString("format").ifBlank { value.toString() }
            }
        }
        // Ids of zero or less are dropped. The default quality reuses defaultData rather than
        // making a second request. Only the first durl segment's URL is taken, and distinctBy
        // keeps the first URL for each label.
        val sources = qualities.filter { it > 0 }.mapNotNull { qualityId ->
            val data = (if (qualityId == defaultData.optInt("quality")) defaultData else playUrl(qualityId))
                ?: return@mapNotNull null
            data.optJSONArray("durl")?.optJSONObject(0)?.optString("url")
                ?.takeIf(::isSafeMediaUrl)?.let { MediaVariant(it, label(qualityId, data)) }
        }.distinctBy { it.quality }
        // The first surviving variant is the default, so the server's accept_quality order decides
        // which stream is chosen.
        val selected = sources.firstOrNull()
            ?: throw IllegalArgumentException(AppText.of("页面未返回可下载的 MP4 视频"))
        return DownloadSource(selected.url, title, selected.quality, referer, sources)
    }

    /**
     * Follows up to five redirects by hand and returns the first URL that does not answer with a
     * redirect. After five redirect hops it returns the last Location unfetched, though publicUri
     * has still validated it.
     */
    private fun resolveBilibiliShortLink(source: String): String {
        var uri = publicUri(source)
        repeat(5) {
            val connection = URL(uri.toString()).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000; connection.readTimeout = 12_000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Referer", "https://www.bilibili.com/")
            try {
                val responseCode = connection.responseCode
                if (responseCode !in setOf(301, 302, 303, 307, 308)) return uri.toString()
                val location = connection.getHeaderField("Location")
                    ?: throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
                uri = publicUri(URL(uri.toURL(), location).toString())
            } finally {
                connection.disconnect()
            }
        }
        return uri.toString()
    }

    /**
     * The size comes from the gear name when it yields one; otherwise it is the shorter side of
     * width and height when both are positive, else whichever one is set. Example: 1080 by 1920
     * gives 1080, labelled "1080". Sizes from 144 up to 1439 are labelled with their own number,
     * and anything below 144, including an unknown size of 0, gives AUTO.
     */
    private fun qualityFromGear(gearName: String, width: Int, height: Int): String {
        val normalizedGear = gearName.replace(" ", "").replace("", "")
        val side = Regex("").find(normalizedGear)?.groupValues?.get(1)?.toIntOrNull()
            ?: Regex("").find(normalizedGear)?.let {
                minOf(it.groupValues[1].toInt(), it.groupValues[2].toInt())
            } ?: width.takeIf { it > 0 && height > 0 }?.coerceAtMost(height) ?: width.takeIf { it > 0 } ?: height
        return when { side >= 2160 -> ""; side >= 1440 -> ""; side >= 144 -> "$side"; else -> "AUTO" }
    }

    internal fun qualityFromDimensions(width: Int, height: Int): String = qualityFromGear("", width, height)

    internal fun qualityRank(quality: String): Int =
        when (quality) { "" -> 2160; "" -> 1440; else -> quality.removeSuffix("").toIntOrNull() ?: 0 }

    /**
     * Reads the mediaV2 JSON string embedded in the page and collects stream URLs from it. Because
     * add keeps only the first URL per label, the call order sets priority: the HD screencast,
     * then the stream arrays, then the default screencast. When none of these gives a URL, the
     * first safe media URL in the page is used.
     */
    private fun parseXiaohongshu(source: String): DownloadSource? {
        val html = request(source, "")
        val title = matchMeta(html, "og:title").orEmpty()
        // Captures the contents of a JSON string literal, allowing escaped characters, so the
        // embedded JSON can be taken out whole.
        val encodedMedia = Regex("\"mediaV2\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(html)
            ?.groupValues?.get(1)?.let {
                // Wrapping the capture in quotes and tokenizing it decodes JSON escapes such as \"
                // into the raw JSON text.
                runCatching { JSONTokener("\"$it\"").nextValue() as String }.getOrNull()
            }
        val stream = encodedMedia?.let { runCatching { JSONObject(it) }.getOrNull() }?.optJSONObject("stream")
        val video = encodedMedia?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.optJSONObject("video")?.optJSONObject("opaque1")
        val entries = mutableListOf<MediaVariant>()
        // A URL is skipped when either its address or its quality label already appears in
        // entries.
        fun add(value: Any?, width: Int, height: Int, gear: String = "") {
            urlList(value).filter(::isSafeMediaUrl).forEach { media ->
                val quality = qualityFromGear(gear, width, height)
                if (entries.none { it.url == media || it.quality == quality }) entries += MediaVariant(media, quality)
            }
        }
        // Screencast streams carry no size of their own here, so fixed dimensions supply their
        // quality.
        add(video?.opt("hd_screencast_stream"), 1080, 1920)
        listOf("", "", "").forEach { key ->
            stream?.optJSONArray(key)?.let { array ->
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(item.opt("master_url") ?: item.opt("masterUrl"), item.optInt("width"), item.optInt("height"))
                }
            }
        }
        add(video?.opt("default_screencast_stream"), 720, 1280)
        if (entries.isEmpty()) findMediaUrls(html).firstOrNull(::isSafeMediaUrl)?.let {
            entries += MediaVariant(it, AppText.of(""))
        }
        val sorted = entries.sortedWith(XiaohongshuQualityComparator())
        val best = sorted.firstOrNull() ?: return null
        return DownloadSource(best.url, title, best.quality, variants = sorted)
    }

    /**
     * Each regex match supplies width, height and URL groups; a missing number becomes 0. The
     * first URL seen for each label is kept, and the list is then ordered by
     * WechatQualityComparator.
     */
    private fun parseWechat(source: String): DownloadSource? {
        val html = request(source)
        val variants = Regex(
            "",
            RegexOption.IGNORE_CASE
        ).findAll(html).mapNotNull { match ->
            val width = match.groupValues[1].toIntOrNull() ?: 0
            val height = match.groupValues[2].toIntOrNull() ?: 0
            decodeMediaUrl(match.groupValues[3]).takeIf(::isSafeMediaUrl)?.let {
                MediaVariant(it, qualityFromGear("", width, height))
            }
        }.distinctBy { it.quality }.toList().sortedWith(WechatQualityComparator())
        val best = variants.firstOrNull() ?: return null
        return DownloadSource(best.url, matchMeta(html, "og:title").orEmpty(), best.quality, variants = variants)
    }

    /**
     * Handles /rain/a/<id> article paths. getWebVideo gives the video id, and a format-less
     * getinfo call lists the formats. Each format is then requested again with defn set, and the
     * media URL is built as prefix, key path and vkey.
     */
    private fun parseTencent(uri: URI): DownloadSource? {
        val id = Regex("/rain/a/([^/?#]+)", RegexOption.IGNORE_CASE).find(uri.path)?.groupValues?.get(1) ?: return null
        val referer = "https://news.qq.com/"
        val info = JSONObject(request("https://i.news.qq.com/getWebVideo?id=${enc(id)}&appver=29_android_7.6.10", referer))
        val vid = info.optJSONObject("video_channel")?.optJSONObject("video")?.optString("")?.takeIf(String::isNotBlank)
            ?: return null
        // getinfo answers in JSONP form. For example, QZOutputJson={...}; is stripped down to
        // {...} before it is parsed.
        fun descriptor(quality: String = ""): String {
            val values = mutableMapOf("vids" to vid, "platform" to "", "charge" to "0", "otype" to "json")
            if (quality.isNotBlank()) values["defn"] = quality
            return request("https://vv.video.qq.com/getinfo?${query(values)}", referer)
                .removePrefix("QZOutputJson=").trim().removeSuffix(";")
        }
        val formats = JSONObject(descriptor()).optJSONObject("")?.optJSONArray("") ?: return null
        val variants = mutableListOf<MediaVariant>()
        for (index in 0 until formats.length()) {
            val item = formats.optJSONObject(index) ?: continue
            val quality = item.optString("formatdefn").ifBlank { item.optString("name") }.takeIf(String::isNotBlank) ?: continue
            val entry = JSONObject(descriptor(quality)).optJSONObject("")?.optJSONArray("")
                ?.optJSONObject(0) ?: continue
            val prefix = entry.optJSONObject("")?.optJSONArray("")?.optJSONObject(0)?.optString("url").orEmpty()
            val keyPath = entry.optString("")
            val key = entry.optString("")
            if (prefix.isBlank() || keyPath.isBlank() || key.isBlank()) continue
            val media = publicUri("$prefix$keyPath?vkey=$key").toString().takeIf(::isSafeMediaUrl) ?: continue
            val actualQuality = qualityFromGear(quality, entry.optInt("", item.optInt("width")), entry.optInt("", item.optInt("height")))
            // Skips a URL or quality label that is already present, so the first format to yield a
            // label keeps it.
            if (variants.none { it.url == media || it.quality == actualQuality }) {
                variants += MediaVariant(media, actualQuality)
            }
        }
        val sorted = variants.sortedWith(TencentQualityComparator())
        val best = sorted.firstOrNull() ?: return null
        return DownloadSource(best.url, info.optString("title").ifBlank { "" }, best.quality, variants = sorted)
    }

    /**
     * Takes the first safe media URL found in the page. The title comes from og:title, then from
     * the <title> element, then from fallbackTitle.
     */
    private fun parseMediaPage(source: String, fallbackTitle: String?): DownloadSource? {
        val html = request(source)
        val media = findMediaUrls(html).firstOrNull(::isSafeMediaUrl) ?: return null
        val title = matchMeta(html, "og:title")
            ?: Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE).find(html)
                ?.groupValues?.get(1)?.let(::decodeHtml)
            ?: fallbackTitle.orEmpty()
        return DownloadSource(media, title)
    }

    /**
     * Fetches a text body with up to six requests. Each redirect target is checked by publicUri, a
     * redirect on the sixth request throws, and any non-2xx status throws.
     */
    private fun request(source: String, referer: String? = null): String {
        var uri = publicUri(source)
        for (redirect in 0..5) {
            val connection = URL(uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000; connection.readTimeout = 18_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept-Language", "")
            connection.setRequestProperty("Accept", "text/html,application/json,*/*;q=0.8")
            if (referer != null) connection.setRequestProperty("Referer", referer)
            try {
                val status = connection.responseCode
                debug("http host=${uri.host} status=$status")
                if (status in setOf(301, 302, 303, 307, 308)) {
                    if (redirect == 5) throw IllegalArgumentException(AppText.of("链接跳转次数过多"))
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
                    uri = publicUri(URL(uri.toURL(), location).toString())
                    continue
                }
                if (status !in 200..299) {
                    throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
                }
                val body = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                    val buffer = StringBuilder(); val chunk = CharArray(8192)
                    // Caps the body at 4,194,304 chars (4 × 1024 × 1024). The minOf bounds the
                    // final read in the same way as in resolveDouyinShareLink.
                    while (buffer.length < 4_194_304) {
                        val count = reader.read(chunk, 0, minOf(chunk.size, 4_194_304 - buffer.length)).takeIf { it > 0 } ?: break
                        buffer.append(chunk, 0, count)
                    }
                    buffer.toString()
                }
                // The content type is only logged; the body is returned as text whatever the type
                // is.
                val contentType = connection.contentType?.substringBefore(';').orEmpty()
                debug("http body chars=${body.length} contentType=$contentType")
                return body
            } finally {
                connection.disconnect()
            }
        }
        throw IllegalArgumentException(AppText.of("页面未返回可解析的公开媒体信息"))
    }

    // Accepts only plain http(s) URLs whose host resolves to public addresses
    private fun publicUri(value: String): URI {
        // A URI syntax error is reported with the same invalid-link message as a host that fails
        // the checks.
        val uri = runCatching { URI(value) }.getOrElse {
            throw IllegalArgumentException(AppText.of("链接无效，请粘贴完整的 HTTP/HTTPS 视频链接"))
        }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // Any explicit port is refused, even :443, because only a URI without a port reports -1.
        // Embedded user info and localhost-style names are refused as well.
        val safe = uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") && host.isNotBlank() &&
            uri.rawUserInfo == null && uri.port == -1 && host != "localhost" &&
            !host.endsWith(".localhost") && !host.endsWith(".local") &&
            runCatching { InetAddress.getAllByName(host).none {
                it.isAnyLocalAddress || it.isLoopbackAddress ||
                    it.isSiteLocalAddress || it.isLinkLocalAddress
            } }.getOrDefault(false)
        if (safe) return uri
        throw IllegalArgumentException(AppText.of("链接无效，请粘贴完整的 HTTP/HTTPS 视频链接"))
    }

    /**
     * Media URLs must use https. Plain http passes isSafePageUrl but fails here.
     */
    internal fun isSafeMediaUrl(value: String): Boolean =
        value.startsWith("https://", ignoreCase = true) &&
            runCatching { publicUri(value) }.isSuccess

    internal fun isSafePageUrl(value: String): Boolean = runCatching { publicUri(value) }.isSuccess

    private fun findMediaUrls(text: String): List<String> =
        Regex("", RegexOption.IGNORE_CASE).findAll(text).map { decodeMediaUrl(it.value) }.distinct().toList()

    /**
     * Flattens URL fields recursively. Strings are decoded; arrays are expanded element by
     * element; objects contribute their url_list, urlList, url and uri fields in that order.
     * Example: {"url_list":["a","b"]} gives [a, b].
     */
    private fun urlList(value: Any?): List<String> = when (value) {
        is String -> listOf(decodeMediaUrl(value))
        is JSONArray -> (0 until value.length()).flatMap { urlList(value.opt(it)) }
        is JSONObject -> listOf("url_list", "urlList", "url", "uri").flatMap { urlList(value.opt(it)) }
        else -> emptyList()
    }

    private fun decodeMediaUrl(value: String): String = value.replace("\\/", "/")
        .replace("", "/", ignoreCase = true).replace("", "&", ignoreCase = true)
        .replace("", "&").trimEnd(*charArrayOf())

    /**
     * Handles both attribute orders, property or name before content and content before it. The
     * property is regex-escaped so that og:title matches literally, and the first match is
     * HTML-decoded.
     */
    private fun matchMeta(html: String, property: String): String? {
        val escaped = Regex.escape(property)
        return listOf(
            Regex("<meta[^>]+(?:property|name)=[\"']$escaped[\"'][^>]+content=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE),
            Regex("<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+(?:property|name)=[\"']$escaped", RegexOption.IGNORE_CASE)
        ).firstNotNullOfOrNull { it.find(html)?.groupValues?.get(1)?.let(::decodeHtml) }
    }

    private fun decodeHtml(value: String): String = value.replace("", "&").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("", "<").replace("", ">").trim()
    /**
     * Both keys and values are URL-encoded. The parameters keep the map's insertion order, which
     * is the order of mutableMapOf.
     */
    private fun query(values: Map<String, String>): String =
        values.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
    /**
     * Form encoding, so a space becomes '+' rather than %20.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    /**
     * Logs only in debug builds; release builds drop every message from this object.
     */
    internal fun debug(message: String) { if (BuildConfig.DEBUG) Log.d(TAG, message) }
}
