/*
 * Pulls http(s) links out of pasted text and picks the first one that points at a public host.
 * isPublicMediaUrl and isPrivateCollectionPage build on it to classify pasted links. fromText
 * parses each candidate as a URI and rejects non-http schemes, user info, explicit ports and local
 * names. It then resolves the host and drops any-local, loopback and site-local addresses.
 */
package com.valnoza.mobile

import java.net.InetAddress
import java.net.URI

object MediaPageLink {
    /**
     * Matching stops at whitespace, brackets, quotes and full-width CJK punctuation, so a link
     * followed directly by Chinese text ends cleanly.
     */
    private val pastedUrl = Regex(
        pattern = """https?://[^\s<>\[\]{}()'"，。；！？、）】〉]+""",
        option = RegexOption.IGNORE_CASE,
    )
    private val trailingPunctuation = Regex("""[\])}>,.;:!?]+$""")

    fun extractUrls(value: String): List<String> {
        // Undoes backslash and HTML escaping of "&" so query separators survive into the URL.
        val normalized = value
            .replace("""\&""", "&")
            .replace("&amp;", "&")
        return pastedUrl.findAll(normalized)
            .map { it.value.replace(trailingPunctuation, "") }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    fun fromText(value: String): String? {
        return extractUrls(value).firstNotNullOfOrNull { raw ->
            val uri = runCatching { URI(raw) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val host = uri.host?.lowercase().orEmpty()
            if (uri.scheme?.lowercase() !in setOf("http", "https")) return@firstNotNullOfOrNull null
            if (host.isBlank() || uri.rawUserInfo != null || uri.port != -1) return@firstNotNullOfOrNull null
            if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return@firstNotNullOfOrNull null
            // This does a DNS lookup. A lookup failure counts as blocked.
            val blocked = runCatching {
                InetAddress.getByName(host).let {
                    it.isAnyLocalAddress || it.isLoopbackAddress || it.isSiteLocalAddress
                }
            }.getOrDefault(true)
            if (blocked) return@firstNotNullOfOrNull null
            uri.toASCIIString()
        }
    }
}

/** A direct public video file link, which needs no page parser. */
internal fun String.isPublicMediaUrl(): Boolean = WebViewMediaParser.isMediaCandidate(trim())

/** A Douyin profile page (favourites, collections) that names no single video. */
internal fun String.isPrivateCollectionPage(): Boolean {
    // Only the first extracted URL is examined. The page counts only when no video id appears
    // anywhere in the text.
    val uri = MediaPageLink.extractUrls(this).firstOrNull()?.let { runCatching { URI(it) }.getOrNull() } ?: return false
    val host = uri.host?.lowercase().orEmpty()
    return (host == "douyin.com" || host.endsWith(".douyin.com")) &&
        uri.path.orEmpty().startsWith("/user/") && DouyinLink.videoIdsFromText(this).isEmpty()
}
