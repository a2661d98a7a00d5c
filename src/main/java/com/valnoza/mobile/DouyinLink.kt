/*
 * Extracts Douyin video IDs from free text by taking URLs from MediaPageLink.extractUrls and
 * keeping only http or https links on douyin.com or iesdouyin.com hosts that have no user info and
 * no explicit port. The ID comes from a /video/ path or from the modal_id or vid query parameters
 * of a /user/ page, and fromText turns the first ID into a watch URL.
 */
package com.valnoza.mobile

import java.net.URI
import java.net.URLDecoder

object DouyinLink {
    private val videoId = Regex("[0-9]{15,22}")

    fun videoIdsFromText(value: String): List<String> {
        MediaPageLink.extractUrls(value).forEach { url ->
            val uri = runCatching { URI(url) }.getOrNull() ?: return@forEach
            val host = uri.host?.lowercase().orEmpty()
            val scheme = uri.scheme?.lowercase().orEmpty()
            if (
                scheme !in setOf("http", "https") ||
                (host != "douyin.com" && !host.endsWith(".douyin.com") && host != "iesdouyin.com" && !host.endsWith(".iesdouyin.com")) ||
                uri.rawUserInfo != null ||
                uri.port != -1
            ) {
                return@forEach
            }
            val ids = when {
                uri.path.startsWith("/video/") || uri.path.startsWith("/share/video/") -> {
                    // The anchored pattern accepts "/share/video/7123456789012345678/" but nothing
                    // after the ID.
                    Regex("^/(?:share/)?video/(\\d{15,22})/?$")
                        .find(uri.path)
                        ?.groupValues
                        ?.get(1)
                        ?.let { listOf(it) }
                        .orEmpty()
                }
                uri.path.startsWith("/user/") -> {
                    // "modal_id=123&x" gives {modal_id: "123", x: ""}, and for a repeated key the
                    // last value wins.
                    val query = uri.rawQuery.orEmpty()
                        .split('&')
                        .associate { it.substringBefore('=') to it.substringAfter('=', "") }
                    listOf(query["modal_id"], query["vid"])
                        .mapNotNull { raw -> raw?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() } }
                }
                else -> emptyList()
            }.filter(videoId::matches).distinct()
            // Only the first URL that yields any ID counts.
            if (ids.isNotEmpty()) return ids
        }
        return emptyList()
    }

    fun fromText(value: String): String? = videoIdsFromText(value).firstOrNull()
        ?.let { "https://www.douyin.com/video/$it" }
}
