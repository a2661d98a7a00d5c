/*
 * Describes media to download, and unless variants are passed it holds a single variant built from
 * url and quality.
 */
package com.valnoza.mobile

data class DownloadSource(
    val url: String,
    val title: String? = null,
    val quality: String = AppText.of("自动选择"),
    val referer: String? = null,
    val variants: List<MediaVariant> = listOf(MediaVariant(url, quality)),
    val expectedDurationMs: Long? = null,
    val pageUrl: String? = null,
)

data class MediaVariant(val url: String, val quality: String)
